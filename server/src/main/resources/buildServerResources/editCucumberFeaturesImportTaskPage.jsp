<%-- Fields of the "Xray: Cucumber Features Import Task" step. --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="props" value="${propertiesBean.properties}"/>
<table>
  <tr><td><label for="jiraInstancesNames">Jira instance *</label></td><td>
    <select name="prop:jiraInstancesNames" id="jiraInstancesNames">
      <c:forEach items="${jiraInstances}" var="j">
        <option value="<c:out value='${j.identifier}'/>" data-type="<c:out value='${j.type}'/>" ${j.identifier == props['jiraInstancesNames'] ? 'selected' : ''}><c:out value="${j.name}"/></option>
      </c:forEach>
      <c:if test="${empty jiraInstances}"><option value="not_found">No Jira instances found</option></c:if>
    </select>
    <c:if test="${not empty errors['jiraInstancesNames']}"><span class="error"><c:out value="${errors['jiraInstancesNames']}"/></span></c:if></td></tr>
  <tr><td><label for="projectKey">Project key *</label></td><td>
    <input type="text" name="prop:projectKey" id="projectKey" value="<c:out value='${props.projectKey}'/>"/>
    <c:if test="${not empty errors['projectKey']}"><span class="error"><c:out value="${errors['projectKey']}"/></span></c:if></td></tr>
  <tr><td><label for="filesDirectory">Features folder *</label></td><td>
    <input type="text" name="prop:filesDirectory" id="filesDirectory" value="<c:out value='${props.filesDirectory}'/>"/>
    relative to the working directory
    <c:if test="${not empty errors['filesDirectory']}"><span class="error"><c:out value="${errors['filesDirectory']}"/></span></c:if></td></tr>
  <tr><td><label for="modified">Modified in the last hours</label></td><td>
    <input type="text" name="prop:modified" id="modified" value="<c:out value='${props.modified}'/>"/>
    optional; empty imports every feature file
    <c:if test="${not empty errors['modified']}"><span class="error"><c:out value="${errors['modified']}"/></span></c:if></td></tr>
</table>
