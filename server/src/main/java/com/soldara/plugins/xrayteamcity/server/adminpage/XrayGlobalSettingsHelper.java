/*
 * Owns xray-config.xml in the TeamCity config directory, together with the parsed DOM and the
 * JiraInstance objects built from it. loadConfigurations replaces the in-memory list from the
 * file. saveConfigurations asks each instance to write itself into the shared DOM and then writes
 * the whole DOM to disk. Add and delete change the DOM and save at once. Most public methods
 * synchronize on this object, which the admin page also locks on while it reads.
 */
package com.soldara.plugins.xrayteamcity.server.adminpage;

import com.soldara.plugins.xrayteamcity.server.XMLWriter;
import com.soldara.plugins.xrayteamcity.server.XrayLogger;
import com.soldara.plugins.xrayteamcity.server.exceptions.JiraInstanceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import jetbrains.buildServer.log.Loggers;
import jetbrains.buildServer.serverSide.ServerPaths;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XrayGlobalSettingsHelper {

	private ServerPaths serverPaths;
	/**
	 * Shared with every JiraInstance built from it; instance saves change this document, and only
	 * saveConfigurations writes it out.
	 */
	private Document configurationDocument;
	private List<JiraInstance> jiraInstances = new ArrayList<>();

	public XrayGlobalSettingsHelper(ServerPaths serverPaths) {
		this.serverPaths = serverPaths;
	}

	public void init() throws JiraInstanceException {
		loadConfigurations();
		// When the file has no entries, one empty entry carrying only an identifier is written, so
		// the admin page always has something to show.
		if (jiraInstances.isEmpty()) {
			new JiraInstance(configurationDocument).saveEmpty();
			saveConfigurations();
		}
	}

	public synchronized void loadConfigurations() {
		Optional<File> configurationFile = xmlFile();
		// If the file cannot be found or created, the previous document and list stay as they
		// were.
		if (!configurationFile.isPresent()){
			return;
		}

		try {
			configurationDocument = XMLWriter.readFileToDocument(configurationFile.get());

			Element configuration = configurationDocument.getDocumentElement();
			// Assumes an instances element exists; the first one found at any depth is used.
			Element instancesElement = (Element) configuration.getElementsByTagName("instances").item(0);

			NodeList instances = instancesElement.getElementsByTagName("instance");
			// The list is cleared only after parsing succeeds, so a parse error leaves the old
			// entries in place.
			jiraInstances.clear();
			for (int i=0; i < instances.getLength(); i++) {
				jiraInstances.add(new JiraInstance(configurationDocument, (Element) instances.item(i)));
			}
		} catch (ParserConfigurationException e) {
			XrayLogger.error("LoadConfigurations: Error parsing XML configuration file.", e);
		} catch (IOException e) {
			XrayLogger.error("LoadConfigurations: Error finding/open XML configuration File.", e);
		} catch (SAXException e) {
			XrayLogger.error("LoadConfigurations: Error handling XML configuration file.", e);
		}
	}

	public synchronized void saveConfigurations() {
		Optional<File> configurationFile = xmlFile();
		if (!configurationFile.isPresent()){
			Loggers.SERVER.error("[XRAY] SaveConfigurations: Configuration file not found.");
			return;
		}

		// An instance that fails validation is logged and skipped, and the document is still
		// written with whatever the other instances saved.
		jiraInstances.forEach(instance -> {
			try {
				instance.save();
			} catch (JiraInstanceException e) {
				XrayLogger.error("SaveConfigurations: Error loading instance " + instance.getName() + " from the XML configuration file.", e);
			}
		});

		try {
			XMLWriter.writeDocumentToFile(configurationDocument, configurationFile.get());
		} catch (TransformerException e) {
			XrayLogger.error("SaveConfigurations: Error handling XML configuration file.", e);
		}
	}

	private Optional<File> xmlFile() {
		File configurationFile = new File(serverPaths.getConfigDir() + "/xray-config.xml");

		// A missing file is created and filled with an empty configuration document, so callers
		// always get a parseable file.
		if (!configurationFile.exists()) {
			try {
				configurationFile.createNewFile();
				XMLWriter.writeDocumentToFile(XMLWriter.generateEmptyConfigDocument(), configurationFile);
			} catch (IOException e) {
				Loggers.SERVER.error("[XRAY] xmlFile: Error creating XML configuration file.", e);
				return Optional.empty();
			} catch (ParserConfigurationException | TransformerException e) {
				Loggers.SERVER.error("[XRAY] xmlFile: Error writing to XML configuration file.", e);
				return Optional.empty();
			}
		}

		return Optional.of(configurationFile);
	}

	public synchronized void addEmptyJiraInstance() throws JiraInstanceException {
		// The new entry is written to the DOM and the file but is not added to the list; it
		// appears there only after the next loadConfigurations.
		JiraInstance emptyJira = new JiraInstance(configurationDocument);
		emptyJira.saveEmpty();
		saveConfigurations();
	}
	
	public synchronized void deleteJiraInstance(String identifier) {
		Optional<JiraInstance> jiraInstance = getJiraInstance(identifier);
		if (jiraInstance.isPresent()) {
			// The element is detached from the DOM before saving, so the written file leaves it
			// out; the list entry is dropped only after the write.
			jiraInstance.get().remove();
			saveConfigurations();
			jiraInstances.remove(jiraInstance.get());
		}
	}
	
	public synchronized Optional<JiraInstance> getJiraInstance(String identifier) {
		return jiraInstances.stream()
				.filter(instance -> instance.getIdentifier().equals(identifier))
				.findFirst();
	}
	
	/**
	 * Unlike its neighbours this is not synchronized, and it hands out the live list that
	 * loadConfigurations clears and refills.
	 */
	public List<JiraInstance> getJiraInstances(){
		return jiraInstances;
	}
	
	public synchronized List<JiraInstance> getAllValidInstances () {
		return jiraInstances.stream()
				.filter(instance -> StringUtils.isNotBlank(instance.getName()))
				.collect(Collectors.toList());
	}

	public synchronized List<JiraInstance> getAllServerInstances () {
		return jiraInstances.stream()
				.filter(instance -> StringUtils.equals("server", instance.getType()) && StringUtils.isNotBlank(instance.getName()))
				.collect(Collectors.toList());
	}

}
