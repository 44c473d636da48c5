<%-- Xray admin tab: the Jira instances form; secrets are shown only in their scrambled form. --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="post" action="${ctx}/xray/adminSettings.html">
  <c:forEach items="${xraySettings.jiraInstances}" var="j" varStatus="s">
    <c:set var="p" value="jiraInstances[${s.index}]"/>
    <table class="xrayInstance">
      <tr><td>Type</td><td>
        <input type="hidden" name="${p}.identifier" value="<c:out value='${j.identifier}'/>"/>
        <select name="${p}.type" onchange="xrayType(this)">
          <option value="server">Server</option>
          <option value="cloud" ${j.type == 'cloud' ? 'selected' : ''}>Cloud</option>
        </select></td></tr>
      <tr><td>Name</td><td><input type="text" name="${p}.name" value="<c:out value='${j.name}'/>"/></td></tr>
      <tr class="server"><td>URL</td><td><input type="text" name="${p}.url" value="<c:out value='${j.url}'/>"/></td></tr>
      <tr class="server"><td>Username</td><td><input type="text" name="${p}.username" value="<c:out value='${j.username}'/>"/></td></tr>
      <tr class="server"><td>Password</td><td><input type="password" name="${p}.password" value="<c:out value='${j.password}'/>"/></td></tr>
      <tr class="cloud"><td>Client ID</td><td><input type="text" name="${p}.clientId" value="<c:out value='${j.clientId}'/>"/></td></tr>
      <tr class="cloud"><td>Client Secret</td><td><input type="password" name="${p}.clientSecret" value="<c:out value='${j.clientSecret}'/>"/></td></tr>
      <tr><td></td><td>
        <button type="button" onclick="xrayDelete(this)">Delete</button>
        <button type="button" onclick="xrayTest(this)">Test connection</button>
        <span class="xrayResult"></span></td></tr>
    </table>
  </c:forEach>
  <button type="button" onclick="xrayAdd()">Add instance</button>
  <input type="submit" value="Save"/>
</form>
<script>
  function xrayRow(el) { return el.closest('.xrayInstance'); }
  function xrayVal(row, n) { return row.querySelector('[name$=".' + n + '"]').value; }
  function xrayPost(action, params) {
    return fetch('${ctx}/xray/' + action + '.html', {method: 'POST', body: new URLSearchParams(params)});
  }
  // shows only the fields of the selected type
  function xrayType(sel) {
    xrayRow(sel).querySelectorAll('.server, .cloud').forEach(function (tr) {
      tr.style.display = tr.classList.contains(sel.value) ? '' : 'none';
    });
  }
  function xrayAdd() { xrayPost('addInstance', {}).then(function () { location.reload(); }); }
  function xrayDelete(b) {
    xrayPost('deleteInstance', {identifier: xrayVal(xrayRow(b), 'identifier')}).then(function () { location.reload(); });
  }
  function xrayTest(b) {
    var row = xrayRow(b), type = xrayVal(row, 'type'), params = {type: type}, out = row.querySelector('.xrayResult');
    (type == 'server' ? ['url', 'username', 'password'] : ['clientId', 'clientSecret']).forEach(function (n) {
      params[n] = xrayVal(row, n);
    });
    out.textContent = '...';
    xrayPost('testConnection', params).then(function (r) {
      out.textContent = r.status == 200 ? 'Connection OK' : 'Connection failed (' + r.status + ')';
    });
  }
  document.querySelectorAll('.xrayInstance select').forEach(xrayType);
</script>
