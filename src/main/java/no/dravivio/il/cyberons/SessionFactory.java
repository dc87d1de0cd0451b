/*
 * Builds one SNMP Session on demand and shares it with every caller. It uses the class named in
 * the current service profile's properties when both the class name and its config file are set,
 * and otherwise a default Session.
 */
package no.dravivio.il.cyberons;

import com.netaphor.snmp.Session;

import java.lang.reflect.Constructor;
import java.util.Properties;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceProfile;

/**
 * Maintains a session that is shared between all objects that need it. 
 * 
 * 
 *
 */
public class SessionFactory {

	/**
	 * Null until the first getSession call; resetSession sets it back to null so the next call
	 * builds a new session.
	 */
	private static Session session = null;

	private SessionFactory() {
	}
	
	private static Session createSession() {
		Session newSession = null;
		ServiceProfile serviceProfile = ApplicationRunner.getCurrentProfile();
		if (serviceProfile != null) {
			Properties serviceProperties = serviceProfile.getProperties();			
			if (serviceProperties != null) {
				String sessionClass = serviceProperties.getProperty("CybAdapter.SessionClass");
				String sessionConfigFile = serviceProperties.getProperty("CybAdapter.SessionConfigFile");
				// Both properties are needed; if either is missing, the default Session below is
				// used.
				if (sessionClass != null && sessionConfigFile != null) {
					newSession = createCustomSession(sessionClass, sessionConfigFile);
				}
			}			
		}
		if (newSession == null) {
			newSession = new Session();
		}
		return newSession;
	}
	
	private static Session createCustomSession(String sessionClass, String sessionConfigFile) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Session> customSession = (Class<? extends Session>) Class.forName(sessionClass);
			// getConstructor finds only a public constructor taking one String, which receives the
			// config file path.
			Constructor<? extends Session> constructor = customSession.getConstructor(String.class);
			return constructor.newInstance(sessionConfigFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Synchronized so that callers racing on the first call all get the same instance.
	 */
	public static synchronized Session getSession() {
		if (session == null) {
			session = createSession();
		}
		return session;
	}
	
	private static void resetSession() {
		session = null;
	}
}
