/*
 * Reads awslink.properties once, when the class is initialized. A missing or unreadable file fails
 * that initialization, so the first use throws ExceptionInInitializerError and later uses throw
 * NoClassDefFoundError.
 */
package com.fenvetra.awslink.example;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of the example and of the stand-ins, from awslink.properties in the working
 * folder. A system property of the same name (-Dname=value) takes precedence.
 */
public class Settings {

	private static final Properties file = new Properties();

	static {
		try (Reader reader = new FileReader("awslink.properties")) {
			file.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String get(String name) {
		// A name set nowhere gives "", never null.
		return System.getProperty(name, file.getProperty(name, ""));
	}

}
