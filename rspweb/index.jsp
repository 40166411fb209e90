<% response.sendRedirect("main.html"); %>
