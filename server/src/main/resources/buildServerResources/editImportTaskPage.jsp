<%-- Fields of the "Xray: Results Import Task" step; only the selected format's fields are shown. --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="props" value="${propertiesBean.properties}"/>
<table id="xrayImport">
  <tr><td><label for="jiraInstancesNames">Jira instance *</label></td><td>
    <select name="prop:jiraInstancesNames" id="jiraInstancesNames">
      <c:forEach items="${jiraInstances}" var="j">
        <option value="<c:out value='${j.identifier}'/>" data-type="<c:out value='${j.type}'/>" ${j.identifier == props['jiraInstancesNames'] ? 'selected' : ''}><c:out value="${j.name}"/></option>
      </c:forEach>
      <c:if test="${empty jiraInstances}"><option value="not_found">No Jira instances found</option></c:if>
    </select>
    <c:if test="${not empty errors['jiraInstancesNames']}"><span class="error"><c:out value="${errors['jiraInstancesNames']}"/></span></c:if></td></tr>
  <c:forTokens items="xrayFormat,xrayFormatCloud" delims="," var="n">
    <tr id="${n}Row"><td><label for="${n}">Format *</label></td><td>
      <select name="prop:${n}" id="${n}">
        <c:forTokens items="XRAY_JSON,XRAY_JSON_MULTIPART,CUCUMBER,CUCUMBER_MULTIPART,BEHAVE,BEHAVE_MULTIPART,JUNIT,JUNIT_MULTIPART,TESTNG,TESTNG_MULTIPART,NUNIT,NUNIT_MULTIPART,ROBOT,ROBOT_MULTIPART" delims="," var="f">
          <option value="${f}" ${props[n] == f ? 'selected' : ''}>${f.replace('_', ' ')}</option>
        </c:forTokens>
      </select></td></tr>
  </c:forTokens>
  <c:forEach items="${endpoints}" var="e">
    <c:set var="k" value="${e.parameter.key}"/>
    <tr class="${e.classes}"><td><label for="${k}"><c:out value="${e.parameter.label}"/>${e.parameter.required ? ' *' : ''}</label></td><td>
      <c:choose><c:when test="${k == 'info'}">
        <select name="prop:info" id="info">
          <option value="filePathMultipart">From file</option>
          <option value="jsonContentMultipart" ${props['info'] == 'jsonContentMultipart' ? 'selected' : ''}>Inline JSON</option>
        </select>
        <div id="filePathMultipartBox"><input type="text" name="prop:filePathMultipart" value="<c:out value='${props.filePathMultipart}'/>"/>
          <c:if test="${not empty errors['filePathMultipart']}"><span class="error"><c:out value="${errors['filePathMultipart']}"/></span></c:if></div>
        <div id="jsonContentMultipartBox"><textarea name="prop:jsonContentMultipart" rows="8" cols="60"><c:out value="${props.jsonContentMultipart}"/></textarea>
          <c:if test="${not empty errors['jsonContentMultipart']}"><span class="error"><c:out value="${errors['jsonContentMultipart']}"/></span></c:if></div>
      </c:when><c:otherwise>
        <input type="text" name="prop:${k}" id="${k}" value="<c:out value='${props[k]}'/>"/>
      </c:otherwise></c:choose>
      <c:if test="${not empty errors[k]}"><span class="error"><c:out value="${errors[k]}"/></span></c:if></td></tr>
  </c:forEach>
  <tr class="JUNIT_input NUNIT_input TESTNG_input ROBOT_input"><td></td><td><label>
    <input type="checkbox" name="prop:importSameExecution" value="true" ${props['importSameExecution'] == 'true' ? 'checked' : ''}/>
    Import all files into the same Test Execution</label></td></tr>
</table>
<script>
  // shows the format list of the chosen instance's type, then the rows of the selected format
  function xrayShow() {
    var inst = document.getElementById('jiraInstancesNames'), opt = inst.options[inst.selectedIndex];
    var cloud = opt != null && opt.getAttribute('data-type') == 'cloud';
    document.getElementById('xrayFormatRow').style.display = cloud ? 'none' : '';
    document.getElementById('xrayFormatCloudRow').style.display = cloud ? '' : 'none';
    var cls = document.getElementById(cloud ? 'xrayFormatCloud' : 'xrayFormat').value + '_input';
    document.querySelectorAll('#xrayImport tr[class]').forEach(function (tr) {
      tr.style.display = tr.classList.contains(cls) ? '' : 'none';
    });
    var info = document.getElementById('info').value;
    document.getElementById('filePathMultipartBox').style.display = info == 'filePathMultipart' ? '' : 'none';
    document.getElementById('jsonContentMultipartBox').style.display = info == 'jsonContentMultipart' ? '' : 'none';
  }
  document.querySelectorAll('#xrayImport select').forEach(function (s) { s.addEventListener('change', xrayShow); });
  xrayShow();
</script>
