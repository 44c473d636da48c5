/*
 * Tests how JiraInstance saves into a config document made by XMLWriter and reads itself back from
 * that document. When required fields are missing, save throws one JiraInstanceException that
 * lists every missing field, and it writes no instance element. Which credentials count as
 * required depends on the type. A saved server instance that is reloaded, switched to cloud and
 * saved again swaps its credential child element and stays the only instance.
 */
package com.soldara.plugins.xrayteamcity.server.adminpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soldara.plugins.xrayteamcity.server.XMLWriter;
import com.soldara.plugins.xrayteamcity.server.exceptions.JiraInstanceException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class JiraInstanceTest {

    @Test
    void saveRefusesAnIncompleteInstanceWithAllItsErrorsAndLeavesTheDocumentAlone() throws Exception {
        Document document = XMLWriter.generateEmptyConfigDocument();
        JiraInstance instance = new JiraInstance(document);
        instance.setType("server");
        // Name, username and password are left unset, so all three should be reported, while the
        // URL is not.
        instance.setUrl("http://jira");

        JiraInstanceException error = assertThrows(JiraInstanceException.class, instance::save);
        // Each error message carries this prefix, so the joined message repeats it once per field.
        String prefix = "Error saving instance " + instance.getIdentifier() + ". ";
        assertEquals(prefix + "Name cannot be null or empty., " + prefix + "Username cannot be null or empty., "
                + prefix + "Password cannot be null or empty.", error.getMessage());
        assertEquals(0, document.getElementsByTagName("instance").getLength());

        // On the same instance, cloud requires a client ID and secret in place of username and
        // password.
        instance.setType("cloud");
        error = assertThrows(JiraInstanceException.class, instance::save);
        assertEquals(prefix + "Name cannot be null or empty., " + prefix + "Client ID cannot be null or empty., "
                + prefix + "Client Secret cannot be null or empty.", error.getMessage());
    }

    @Test
    void saveSwitchesCredentialsBetweenServerAndCloud() throws Exception {
        Document document = XMLWriter.generateEmptyConfigDocument();
        JiraInstance instance = new JiraInstance(document);
        instance.setName("Jira");
        instance.setType("server");
        instance.setUrl("http://jira");
        instance.setUsername("admin");
        instance.setPassword("secret");
        instance.save();

        Element element = (Element) document.getElementsByTagName("instance").item(0);
        // The two-argument constructor loads the values stored in an existing element.
        JiraInstance reloaded = new JiraInstance(document, element);
        assertEquals("server", reloaded.getType());
        assertEquals("secret", reloaded.getPassword());

        reloaded.setType("cloud");
        reloaded.setClientId("client");
        reloaded.setClientSecret("cloudSecret");
        reloaded.save();

        // Saving as cloud must drop the old server credentials and not keep both.
        assertEquals(0, element.getElementsByTagName("server").getLength());
        assertEquals(1, element.getElementsByTagName("cloud").getLength());
        reloaded = new JiraInstance(document, element);
        assertEquals("cloud", reloaded.getType());
        assertEquals("cloudSecret", reloaded.getClientSecret());
        // Saving the reloaded instance rewrites its element and does not append a second instance.
        assertEquals(1, document.getElementsByTagName("instance").getLength());
    }
}
