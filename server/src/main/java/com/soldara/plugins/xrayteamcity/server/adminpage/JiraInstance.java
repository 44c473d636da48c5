/*
 * Holds one Jira connection entry and keeps it in step with its instance element inside a shared
 * configuration DOM. Loading reads the identifier, the name and either a server block (url,
 * username, scrambled password) or a cloud block (clientId, scrambled clientSecret); if both
 * blocks exist, server wins. Setters change only the fields and mark the entry dirty. save() then
 * validates the fields, creates any missing elements and writes the values back into the DOM.
 * Writing the DOM to disk is the caller's job.
 */
package com.soldara.plugins.xrayteamcity.server.adminpage;

import com.soldara.plugins.xrayteamcity.server.XMLWriter;
import com.soldara.plugins.xrayteamcity.server.XrayLogger;
import com.soldara.plugins.xrayteamcity.server.exceptions.JiraInstanceException;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import jetbrains.buildServer.serverSide.crypt.EncryptUtil;
import jetbrains.buildServer.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JiraInstance {

	private String identifier; 
	private String name;
	private String type;
	
	private String url;
	private String username;
	private String password;
	
	private String clientId;
	private String clientSecret;
	
	private Document document;
	private Element instancesElement;
	private Element instanceElement;
	/**
	 * Points at whichever server or cloud element is currently attached; it stays null for an
	 * instance built from the document alone until save creates one.
	 */
	private Element credentials;
	
	private boolean dirty;

	public JiraInstance(Document document, Element instanceElement) {
		this.document = document;
		this.instancesElement = (Element) instanceElement.getParentNode();
		this.instanceElement = instanceElement;
		
		// Dirty is cleared before the fields are read, and every setter used below marks it again.
		// So an element that yields any value leaves the instance dirty, and a later save rewrites
		// it.
		this.setDirty(false);
		
		getElementByTag(instanceElement, "identifier").ifPresent(element ->
									this.identifier = element.getTextContent());
		getElementByTag(instanceElement, "name").ifPresent(element ->
									this.setName(element.getTextContent()));

		Optional<Element> server = getElementByTag(instanceElement, "server");
		Optional<Element> cloud = getElementByTag(instanceElement, "cloud");

		if (server.isPresent()) {
			this.credentials = server.get();
			this.setType("server");

			getElementByTag(server.get(), "url").ifPresent(element ->
									this.setUrl(element.getTextContent()));
			getElementByTag(server.get(), "username").ifPresent(element ->
									this.setUsername(element.getTextContent()));
			getElementByTag(server.get(), "password").ifPresent(element ->
									this.setPassword(unscramble(element.getTextContent())));
		} else if (cloud.isPresent()){
			this.credentials = cloud.get();
			this.setType("cloud");

			getElementByTag(cloud.get(), "clientId").ifPresent(element ->
									this.setClientId(element.getTextContent()));
			getElementByTag(cloud.get(), "clientSecret").ifPresent(element ->
									this.setClientSecret(unscramble(element.getTextContent())));
		} else {
			XrayLogger.error("Server or cloud instance not found.");
		}

	}
	
	public JiraInstance(Document document) {
		// A fresh random UUID lets the new entry be told apart from the others before it has any
		// element of its own.
		this.identifier = UUID.randomUUID().toString();
		this.document = document;
		// getElementsByTagName searches all descendants, so this finds the first instances element
		// anywhere below the root.
		Optional<Element> element = getElementByTag(document.getDocumentElement(), "instances");
		if (element.isPresent()) {
			this.instancesElement = element.get();
		} else {
			XrayLogger.error("Error parsing configuration file. Tag <instances> not found.");
		}
		this.setDirty(false);
	}
	
	public String getIdentifier() {
		return this.identifier;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
		setDirty(true);
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public void setUrl(String url) {
		this.url = url;
		setDirty(true);
	}

	public String getUsername() {
		return this.username;
	}
	
	public void setUsername(String username) {
		this.username = username;
		setDirty(true);
	}
	
	public String getPassword() {
		return this.password;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
		setDirty(true);
	}

	public String getClientId() {
		return this.clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
		setDirty(true);
	}

	public String getClientSecret() {
		return this.clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		setDirty(true);
	}

	public void setPassword(String password) {
		this.password = password;
		setDirty(true);
	}
	
	private void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	private String scramble(String value) {
		return StringUtil.isEmpty(value) ? value : EncryptUtil.scramble(value);
	}

	private String unscramble(String value) {
		// Null or empty values are returned as they are, so a blank secret round-trips as blank
		// instead of being passed to EncryptUtil.
		return StringUtil.isEmpty(value) ? value : EncryptUtil.unscramble(value);
	}

	private Optional<Element> getElementByTag(Element xmlElement, String tag) {
		return getElementByTag(xmlElement, tag, 0);
	}

	private Optional<Element> getElementByTag(Element xmlElement, String tag, int position) {
		// This matches descendants at any depth, not only direct children, so a lookup for "url"
		// would also find a url nested deeper.
		final NodeList nodeList = xmlElement.getElementsByTagName(tag);
		if (nodeList.getLength() == 0) {
			return Optional.empty();
		} else {
			// NodeList.item returns null for an index past the end, so a position greater than or
			// equal to the count also yields empty.
			final Node returnNode = nodeList.item(position);
			if (returnNode == null) {
				return Optional.empty();
			}
			else {
				return Optional.of((Element) returnNode);
			}
		}
	}
	
	
	/**
	 * Elements are removed together with their preceding blank text node,
	 * so that no empty lines are left behind.
	 */
	
	public void remove() {
		removeElement(this.instanceElement);
	}
	
	/**
	 * Null input is ignored, which lets save call this on a credentials element that was never
	 * set.
	 */
	private void removeElement(Element element) {
		if (element != null) {
			Node previous = element.getPreviousSibling();
			if ((previous != null) && (previous.getNodeType() == Node.TEXT_NODE) 
					&& StringUtils.isBlank(previous.getNodeValue())) {
				element.getParentNode().removeChild(previous);
			}
			element.getParentNode().removeChild(element);
		}
	}
	
	public void saveEmpty() {
		// The element is created only once; after that, repeated calls just rewrite the
		// identifier. The new element goes first inside the instances element.
		if (this.instanceElement == null){
			this.instanceElement = XMLWriter.generateEmptyConfigInstanceElement(document);
			instancesElement.insertBefore(this.instanceElement, instancesElement.getFirstChild());
		}
		getElementByTag(this.instanceElement, "identifier").ifPresent(element ->
									element.setTextContent(getIdentifier()));
	}
	
	/**
	 * Nothing happens unless a setter ran. When validation fails, the exception is thrown before
	 * any element is created or changed.
	 */
	public void save() throws JiraInstanceException {
		if (this.dirty) {
			checkAttributes();
			saveEmpty();
			
			getElementByTag(this.instanceElement, "name").ifPresent(element ->
									element.setTextContent(getName()));

			if("server".equals(this.type)) {
				//Generate empty credentials element if unavailable or if back or forth between cloud/server.
				if ((credentials == null) || credentials.getTagName().equals("cloud")) {
					removeElement(credentials);
					credentials = XMLWriter.generateServerCredentials(document);
					this.instanceElement.appendChild(credentials);
				}

				getElementByTag(credentials, "url").ifPresent(element ->
										element.setTextContent(getUrl()));
				getElementByTag(credentials, "username").ifPresent(element ->
										element.setTextContent(getUsername()));
				getElementByTag(credentials, "password").ifPresent(element ->
										element.setTextContent(scramble(getPassword())));
			} else if ("cloud".equals(this.type)) {
				//Generate empty credentials element if unavailable or if back and forth between cloud/server.
				if ((credentials == null) || credentials.getTagName().equals("server")) {
					removeElement(credentials);
					credentials = XMLWriter.generateCloudCredentials(document);
					this.instanceElement.appendChild(credentials);
				}

				getElementByTag(credentials, "clientId").ifPresent(element ->
									element.setTextContent(getClientId()));
				getElementByTag(credentials, "clientSecret").ifPresent(element ->
									element.setTextContent(scramble(getClientSecret())));
			}
		}
	}

	/**
	 * All failing checks are gathered before throwing. For a cloud entry with a blank name and a
	 * blank client secret, the message is the Name text, then ", ", then the Client Secret text.
	 * For any other type, only the identifier and name are checked.
	 */
	private void checkAttributes() throws JiraInstanceException {
		List<String> errors = new LinkedList<>();
		
		if (StringUtils.isBlank(identifier)) {
			errors.add(errorSavingMessage("Identifier"));
		}
		
		if (StringUtils.isBlank(name)) {
			errors.add(errorSavingMessage("Name"));
		}

		if("server".equals(this.type)) {
			if (StringUtils.isBlank(url)) {
				errors.add(errorSavingMessage("URL"));
			}
			
			if (StringUtils.isBlank(username)) {
				errors.add(errorSavingMessage("Username"));
			}
			
			if (StringUtils.isBlank(password)) {
				errors.add(errorSavingMessage("Password"));
			}
		} else if("cloud".equals(this.type)) {
			if (StringUtils.isBlank(clientId)) {
				errors.add(errorSavingMessage("Client ID"));
			}

			if (StringUtils.isBlank(clientSecret)) {
				errors.add(errorSavingMessage("Client Secret"));
			}
		}

		if (CollectionUtils.isNotEmpty(errors)) {
			throw new JiraInstanceException(StringUtils.join(errors, ", "));
		}
	}
	
	private String errorSavingMessage (String argument) {
		return "Error saving instance " + identifier + ". " + argument + " cannot be null or empty.";
	}
	
	public void describeInstance(StringBuilder result) {
		result.append("Jira instance: ");
		// A type other than server or cloud gets no bracketed tag, leaving just the name after the
		// label.
		if ("server".equals(type)) {
			result.append("[SERVER] ");
		} else if ("cloud".equals(type)) {
			result.append("[CLOUD] ");
		}
		result.append(this.name).append(System.lineSeparator());
	}
	
}
