<%-- Fields of the "Xray: Cucumber Features Export Task" step. --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="props" value="${propertiesBean.properties}"/>
<table>
  <c:if test="${not empty errors['global']}"><tr><td colspan="2"><span class="error"><c:out value="${errors['global']}"/></span></td></tr></c:if>
  <tr><td><label for="jiraInstancesNames">Jira instance *</label></td><td>
    <select name="prop:jiraInstancesNames" id="jiraInstancesNames">
      <c:forEach items="${jiraInstances}" var="j">
        <option value="<c:out value='${j.identifier}'/>" data-type="<c:out value='${j.type}'/>" ${j.identifier == props['jiraInstancesNames'] ? 'selected' : ''}><c:out value="${j.name}"/></option>
      </c:forEach>
      <c:if test="${empty jiraInstances}"><option value="not_found">No Jira instances found</option></c:if>
    </select>
    <c:if test="${not empty errors['jiraInstancesNames']}"><span class="error"><c:out value="${errors['jiraInstancesNames']}"/></span></c:if></td></tr>
  <tr><td><label for="issues">Issue keys</label></td><td>
    <input type="text" name="prop:issues" id="issues" value="<c:out value='${props.issues}'/>"/> separated by ';'</td></tr>
  <tr><td><label for="filter">Filter ID</label></td><td>
    <input type="text" name="prop:filter" id="filter" value="<c:out value='${props.filter}'/>"/></td></tr>
  <tr><td><label for="file_path">Features folder</label></td><td>
    <input type="text" name="prop:file_path" id="file_path" value="<c:out value="${empty props['file_path'] ? 'features' : props['file_path']}"/>"/>
    relative to the working directory</td></tr>
</table>
