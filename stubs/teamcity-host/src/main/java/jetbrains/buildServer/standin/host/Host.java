/* Stand-in for TeamCity (the program that loads this plug-in): its Spring contexts and embedded web server. */
package jetbrains.buildServer.standin.host;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import jetbrains.buildServer.serverSide.RunTypeRegistry;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.serverSide.ServerPaths;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManager;

/** Loads the plug-in's descriptors below the host objects and serves its pages on 127.0.0.1. */
public class Host {
    final File dataDir;
    final Collection<Permission> permissions = new ArrayList<>();
    final File agentWork;
    final PagePlaces pagePlaces = new PagePlaces();
    final PluginDescriptor descriptor = new PluginDescriptor("/plugins/xray/");
    final WebControllerManager controllers = new WebControllerManager();
    final RunTypeRegistry runTypes = new RunTypeRegistry();
    final SBuildServer server = new SBuildServer();
    final List<GenericApplicationContext> agentContexts = new ArrayList<>();
    private final List<GenericApplicationContext> contexts = new ArrayList<>();
    private final Tomcat tomcat = new Tomcat();

    private Host(File dataDir) {
        this.dataDir = dataDir.getAbsoluteFile();
        // All requests share this single permission set, read once from the teamcity.permissions
        // system property (default CHANGE_SERVER_SETTINGS), unlike TeamCity, which grants
        // permissions to each signed-in user through roles.
        for (String name : System.getProperty("teamcity.permissions", "CHANGE_SERVER_SETTINGS").split(",")) {
            if (!name.trim().isEmpty()) {
                permissions.add(Permission.valueOf(name.trim()));
            }
        }
        agentWork = new File(System.getProperty("teamcity.agent.work", new File(this.dataDir, "agentWork").getPath())).getAbsoluteFile();
    }

    public static Host start(int port, File dataDir) throws Exception {
        Host host = new Host(dataDir);
        host.loadPlugins();
        host.startWeb(port);
        return host;
    }

    public int getPort() { return tomcat.getConnector().getLocalPort(); }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        for (int i = contexts.size() - 1; i >= 0; i--) {
            contexts.get(i).close();
        }
    }

    private void loadPlugins() throws Exception {
        GenericApplicationContext parent = new GenericApplicationContext();
        parent.getBeanFactory().registerSingleton("serverPaths", new ServerPaths(dataDir.getPath()));
        parent.getBeanFactory().registerSingleton("pagePlaces", pagePlaces);
        parent.getBeanFactory().registerSingleton("pluginDescriptor", descriptor);
        parent.getBeanFactory().registerSingleton("webControllerManager", controllers);
        parent.getBeanFactory().registerSingleton("runTypeRegistry", runTypes);
        parent.getBeanFactory().registerSingleton("buildServer", server);
        parent.refresh();
        contexts.add(parent);
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        for (String kind : new String[] {"server", "agent"}) {
            // Agent descriptors load here in the server's own process, as children of the same
            // parent context as the server descriptors, unlike TeamCity, where agent plug-ins run
            // on the build agent, apart from the server's Spring context.
            for (Resource xml : resolver.getResources("classpath*:META-INF/build-" + kind + "-plugin-*.xml")) {
                GenericXmlApplicationContext child = new GenericXmlApplicationContext();
                child.setParent(parent);
                child.load(xml);
                child.refresh();
                contexts.add(child);
                if (kind.equals("agent")) {
                    agentContexts.add(child);
                }
            }
        }
    }

    private void startWeb(int port) throws Exception {
        // The plug-in's buildServerResources are copied under its resources path in the web root.
        File docBase = new File(dataDir, "webapp");
        File target = new File(docBase, descriptor.getPluginResourcesPath());
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:buildServerResources/**")) {
            String url = resource.getURL().toString();
            if (resource.isReadable() && !url.endsWith("/")) {
                File file = new File(target, url.substring(url.lastIndexOf("buildServerResources/") + "buildServerResources/".length()));
                file.getParentFile().mkdirs();
                try (InputStream in = resource.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        tomcat.setBaseDir(new File(dataDir, "tomcat").getPath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", docBase.getPath());
        context.setRequestCharacterEncoding("UTF-8");
        context.setResponseCharacterEncoding("UTF-8");
        context.addServletContainerInitializer(new JasperInitializer(), null);
        Tomcat.addDefaultMimeTypeMappings(context);
        Tomcat.addServlet(context, "default", new DefaultServlet());
        Wrapper jsp = Tomcat.addServlet(context, "jsp", new JspServlet());
        jsp.addInitParameter("fork", "false");
        jsp.setLoadOnStartup(1);
        context.addServletMappingDecoded("*.jsp", "jsp");
        Tomcat.addServlet(context, "host", new HostServlet(this));
        context.addServletMappingDecoded("/", "host");
        tomcat.start();
    }

    public static void main(String[] args) throws Exception {
        org.apache.log4j.BasicConfigurator.configure();
        Host host = start(Integer.parseInt(System.getProperty("teamcity.port", "8111")),
                new File(System.getProperty("teamcity.data", "teamcity-data")));
        System.out.println("TeamCity stand-in at http://127.0.0.1:" + host.getPort() + "/");
        host.tomcat.getServer().await();
    }
}
