/*
 * Holds the instance beans that FormUtil.bindFromRequest fills from the settings form;
 * XraySettingsController treats a null list as empty.
 */
package com.soldara.plugins.xrayteamcity.server.beans;

import java.util.List;

public class JiraInstancesFormBean {

    private List<JiraInstanceBean> jiraInstances;

    public JiraInstancesFormBean() {
    }

    public JiraInstancesFormBean(List<JiraInstanceBean> jiraInstances) {
        this.jiraInstances = jiraInstances;
    }

    public List<JiraInstanceBean> getJiraInstances() {
        return jiraInstances;
    }

    public void setJiraInstances(List<JiraInstanceBean> jiraInstances) {
        this.jiraInstances = jiraInstances;
    }

}
