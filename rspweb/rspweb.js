// Loads url into the element with the given id; wrap puts the answer (table rows) in a table.
function loadInto(id, url, wrap) {
  var req = new XMLHttpRequest();
  req.onreadystatechange = function() {
    if (req.readyState == 4 && req.status == 200) {
      document.getElementById(id).innerHTML = wrap ? '<table width="700">' + req.responseText + '</table>' : req.responseText;
    }
  };
  req.open('GET', url + (url.indexOf('?') < 0 ? '?' : '&') + 't=' + new Date().getTime(), true);
  req.send(null);
}
