/*
 * Adds an "Xray" tab under the Integrations group of the TeamCity administration area. The tab is
 * shown only to users with the global server-settings permission. On each render it reloads the
 * configuration file through the shared settings helper and turns every Jira entry into a bean for
 * the JSP form, choosing server or cloud fields by type.
 */
package com.soldara.plugins.xrayteamcity.server.adminpage;

import com.soldara.plugins.xrayteamcity.server.XrayLogger;
import com.soldara.plugins.xrayteamcity.server.beans.JiraInstanceBean;
import com.soldara.plugins.xrayteamcity.server.beans.JiraInstancesFormBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.controllers.admin.AdminPage;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.PositionConstraint;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

public class XrayAdminPage extends AdminPage {

	private final String jspHome;
	private static final String JSP_ADMIN_PAGE = "/XrayAdminPage.jsp";
	private XrayGlobalSettingsHelper xrayGlobalSettingsHelper;

	public XrayAdminPage(@NotNull final PagePlaces pagePlaces,
						 @NotNull final PluginDescriptor descriptor,
						 XrayGlobalSettingsHelper xrayGlobalSettingsHelper){
		super(pagePlaces);
		this.xrayGlobalSettingsHelper = xrayGlobalSettingsHelper;

		jspHome = descriptor.getPluginResourcesPath();
		setPluginName("XrayTeamCity");
		setIncludeUrl(descriptor.getPluginResourcesPath(JSP_ADMIN_PAGE));
		setTabTitle("Xray");
		setPosition(PositionConstraint.last());

		// Registration has to follow the include URL, title and position setup, because those
		// values make up the page that is registered.
		register();
		XrayLogger.info("Xray TeamCity configuration page registered");
	}

	@Override
	public boolean isAvailable(@NotNull HttpServletRequest request){
		return super.isAvailable(request) && checkHasGlobalPermission(request, Permission.CHANGE_SERVER_SETTINGS);
	}

	@Override
	public void fillModel(@NotNull Map<String, Object> model, @NotNull HttpServletRequest request) {
		super.fillModel(model, request);

		List<JiraInstanceBean> jiraInstances;
		// loadConfigurations is synchronized on this same helper. Holding that lock across both
		// the reload and the stream keeps another thread from clearing the list while it is being
		// copied.
		synchronized (xrayGlobalSettingsHelper) {
			xrayGlobalSettingsHelper.loadConfigurations();
			jiraInstances =  ListUtils.emptyIfNull(xrayGlobalSettingsHelper.getJiraInstances())
					.stream()
					.map(instance -> {
						if ("server".equals(instance.getType())) {
							return new JiraInstanceBean(instance.getIdentifier(), instance.getName(), instance.getUrl(), instance.getUsername(), instance.getPassword());
						} else if ("cloud".equals(instance.getType())) {
							return new JiraInstanceBean(instance.getIdentifier(), instance.getName(), instance.getClientId(), instance.getClientSecret());
						}
						// An entry with neither type reaches the form with only its identifier.
						return new JiraInstanceBean(instance.getIdentifier());
					})
					.collect(Collectors.toList());
		}

		model.put("xraySettings", new JiraInstancesFormBean(jiraInstances));
		model.put("jspHome", jspHome);
	}

	@NotNull
	@Override
	public String getGroup(){
		return "Integrations";
	}

}
