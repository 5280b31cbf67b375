package com.so.net;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/** Keys and certificates that tests make at run time. */
final class Keys {
    static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static Path pem(Path dir, String name, KeyPair pair) throws Exception {
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPrivate().getEncoded());
        return Files.writeString(dir.resolve(name), "-----BEGIN PRIVATE KEY-----\n" + body + "\n-----END PRIVATE KEY-----\n");
    }

    /** A PKCS#12 file with a key and its self-signed certificate for CN=commonName, made by keytool. */
    static Path pkcs12(Path dir, String commonName, String password) throws Exception {
        Path file = dir.resolve(commonName + ".p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", password,
                "-alias", "signer", "-dname", "CN=" + commonName, "-keyalg", "RSA", "-keysize", "2048")
                .inheritIO().start();
        if (0 != keytool.waitFor()) throw new IllegalStateException("keytool failed");
        return file;
    }
}
