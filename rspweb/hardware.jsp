<%@ include file="/include.jsp" %>
<html>
<head>
<title>RSP: Hardware</title>
<script type="text/javascript">
// The search: one [key, value or null] pair a panel, sent as "key:value" lines ("null" for no value).
var criteria = [];
var sortBy = 'Name';
var asc = '1';

function state() {
  var lines = [];
  for (var i = 0; i < criteria.length; i++) {
    lines.push(criteria[i][0] + ':' + (criteria[i][1] == null ? 'null' : criteria[i][1]));
  }
  return encodeURIComponent(lines.join('\n'));
}

// Only the last request for a part is shown, as answers may come back out of order.
var latest = {};

function load(id, url, done) {
  var req = new XMLHttpRequest();
  latest[id] = req;
  req.onreadystatechange = function() {
    if (req.readyState == 4 && req.status == 200 && latest[id] == req) {
      document.getElementById(id).innerHTML = req.responseText;
      if (done) done();
    }
  };
  req.open('GET', url + '&t=' + new Date().getTime(), true);
  req.send(null);
}

function columns() {
  return document.getElementById('columnList').options;
}

// The panels come with empty key lists: fill them with the keys, choosing each panel's own.
function loadCriteria(newPanelId) {
  var url = 'hardwareContent.html?action=getCriteria' + (criteria.length ? '&state=' + state() : '');
  if (newPanelId != null) url += '&newPanelId=' + newPanelId;
  load('criteria', url, function() {
    for (var i = 1; i <= criteria.length; i++) {
      var list = document.getElementById('keyList' + i);
      for (var j = 0; j < columns().length; j++) {
        var key = columns()[j].value;
        list.options[j] = new Option(key, key, false, key == criteria[i - 1][0]);
      }
    }
    if (newPanelId != null) document.getElementById('criteriaPanel' + (newPanelId + 1)).style.display = '';
  });
}

function loadTable() {
  if (criteria.length) load('table', 'hardwareContent.html?state=' + state() + '&sortByCol=' + encodeURIComponent(sortBy) + '&asc=' + asc);
}

function setHardwareTableSortBy(col) {
  if (sortBy == col) {
    asc = asc == '1' ? '0' : '1';
  } else {
    sortBy = col;
    asc = '1';
  }
  loadTable();
}

function switchCriteriaKey(i, list) {
  criteria[i - 1][0] = list.value;
  loadTable();
}

function checkOnClickValueInputBox(box) {
  if (box.value == '(anything)') {
    box.value = '';
    box.style.color = '#000000';
  }
}

function checkOutClickValueInputBox(box, i) {
  if (box.value == '') {
    box.value = '(anything)';
    box.style.color = '#808080';
    criteria[i - 1][1] = null;
    loadTable();
  }
}

function criteriaValueOnChange(box, i) {
  criteria[i - 1][1] = box.value == '' ? null : box.value;
  loadTable();
}

function swapCriteriaImg(kind, mode, i) {
  document.images[kind + i].src = 'images/' + kind + (mode == 'hover' ? '_sel' : '_uns') + '.gif';
}

function deleteCriteria(i) {
  if (criteria.length < 2) return;
  criteria.splice(i - 1, 1);
  loadCriteria(null);
  loadTable();
}

// A new panel after panel i, on the first key no panel uses yet.
function addCriteria(i) {
  var key = columns()[0].value;
  for (var j = columns().length - 1; j >= 0; j--) {
    var used = false;
    for (var k = 0; k < criteria.length; k++) used = used || criteria[k][0] == columns()[j].value;
    if (!used) key = columns()[j].value;
  }
  criteria.splice(i, 0, [key, null]);
  loadCriteria(i);
  loadTable();
}

window.onload = function() {
  if (columns().length) criteria.push([columns()[0].value, null]);
  loadCriteria(null);
  loadTable();
  load('hosts', 'hardwareContent.html?action=getHardwareHosts', null);
};
</script>
</head>
<body>
<%@ include file="/menu.jsp" %>
<h2>Hardware</h2>
<select id="columnList" style="display:none">
  <c:forEach var="column" items="${columnNames}">
    <option value="<c:out value="${column}"/>"><c:out value="${column}"/></option>
  </c:forEach>
</select>
<div id="hosts"></div>
<div id="criteria" style="width:520px">Loading...</div>
<br>
<div id="table"></div>
</body>
</html>
