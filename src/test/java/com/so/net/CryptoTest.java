package com.so.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.so.net.DeviceApi.Crypto;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {
    @TempDir
    Path dir;

    @AfterEach
    void backToThePadsKey() {
        Crypto.SignKey.setDefault();
    }

    static byte[] hash(int seed) {
        byte[] h = new byte[32];
        Arrays.fill(h, (byte) seed);
        return h;
    }

    /** The hash inside a PKCS#1 v1.5 signature: the DigestInfo's last 32 octets. */
    static byte[] signedHash(byte[] signature, X509Certificate cert) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
        byte[] digestInfo = rsa.doFinal(signature);
        return Arrays.copyOfRange(digestInfo, digestInfo.length - 32, digestInfo.length);
    }

    static int state(DeviceApi.Device.State.Field field) {
        com.sun.jna.Pointer state = DeviceApi.n().get().GetDeviceState();
        int value = state.getInt(4 * field.ordinal());
        DeviceApi.free(state);
        return value;
    }

    @Test
    void choosesTheSignKey() throws Exception {
        X509Certificate pads = Crypto.getSignatureCertificate(false).get();
        assertEquals(pads, Crypto.getSignatureCertificate().get(), "by default the pad's own key");
        KeyPair pair = Keys.rsa();
        assertTrue(Crypto.SignKey.setFromPem(Keys.pem(dir, "signer.pem", pair)));
        assertEquals(pair.getPublic(), Crypto.getSignatureCertificate(true).get().getPublicKey());
        assertEquals(pads, Crypto.getSignatureCertificate(false).get());
        assertFalse(Crypto.SignKey.setFromPem(dir.resolve("missing.pem")));
        Path p12 = Keys.pkcs12(dir, "Alice Signer", "secret");
        assertFalse(Crypto.SignKey.setFromPkcs12(p12, "wrong"));
        assertTrue(Crypto.SignKey.setFromPkcs12(p12, "secret"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(java.nio.file.Files.newInputStream(p12), "secret".toCharArray());
        assertArrayEquals(store.getCertificate("signer").getEncoded(), Crypto.getSignatureCertificateRaw(true));
        assertTrue(Crypto.SignKey.setDefault());
        assertEquals(pads, Crypto.getSignatureCertificate().get());
        assertTrue(Crypto.SignKey.setFromStore("Alice Signer"));
        assertArrayEquals(store.getCertificate("signer").getEncoded(), Crypto.getSignatureCertificateRaw(true));
        assertFalse(Crypto.SignKey.setFromStore("Nobody"));
    }

    @Test
    void aPkcs12ReplacesTheCertificateOfItsKeyLoadedBeforeFromPem() throws Exception {
        Path p12 = Keys.pkcs12(dir, "Bob Signer", "secret");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(java.nio.file.Files.newInputStream(p12), "secret".toCharArray());
        Certificate cert = store.getCertificate("signer");
        PrivateKey key = (PrivateKey) store.getKey("signer", "secret".toCharArray());
        assertTrue(Crypto.SignKey.setFromPem(Keys.pem(dir, "bob.pem", new KeyPair(cert.getPublicKey(), key))));
        assertTrue(Crypto.SignKey.setFromPkcs12(p12, "secret"));
        assertArrayEquals(cert.getEncoded(), Crypto.getSignatureCertificateRaw(true));
        assertTrue(Crypto.SignKey.setDefault());
        assertTrue(Crypto.SignKey.setFromStore("Bob Signer"));
        assertArrayEquals(cert.getEncoded(), Crypto.getSignatureCertificateRaw(true));
    }

    @Test
    void aPasswordProtectedPemIsRefused() throws Exception {
        KeyPair pair = Keys.rsa();
        Cipher pbe = Cipher.getInstance("PBEWithSHA1AndDESede");
        pbe.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndDESede")
                .generateSecret(new PBEKeySpec("secret".toCharArray())),
                new PBEParameterSpec(new byte[8], 1000));
        byte[] encrypted = new EncryptedPrivateKeyInfo(pbe.getParameters(), pbe.doFinal(pair.getPrivate().getEncoded()))
                .getEncoded();
        Path pem = java.nio.file.Files.writeString(dir.resolve("locked.pem"), "-----BEGIN ENCRYPTED PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(encrypted)
                + "\n-----END ENCRYPTED PRIVATE KEY-----\n");
        Simulation.selectPad("pen 5 6 down", "pen 7 8 up");
        assertTrue(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.Standard));
        assertTrue(Crypto.setPreliminaryDocumentHash32(hash(9)));
        assertFalse(Crypto.SignKey.setFromPem(pem));
        assertFalse(Crypto.RealTimeDecryption.setKeyFromPem(pem));
        assertEquals(0, Crypto.decryptAesKey(Crypto.getEncryptedAesKey(), hash(9), pem).length);
    }

    @Test
    void signsTheDocumentHash() throws Exception {
        Simulation.selectPad();
        assertFalse(Crypto.setPreliminaryDocumentHash32(new byte[31]));
        assertTrue(Crypto.setPreliminaryDocumentHash32(hash(1)));
        assertEquals(1, state(DeviceApi.Device.State.Field.PreDocHashSet));
        assertTrue(Crypto.setFinalDocumentHash32(hash(2)));
        assertEquals(1, state(DeviceApi.Device.State.Field.FinalDocHashSet));
        X509Certificate cert = Crypto.getSignatureCertificate().get();
        assertArrayEquals(hash(2), signedHash(Crypto.getSignedDocumentHash(), cert));
        assertTrue(Crypto.setFinalDocumentHash32(hash(3), false));
        assertArrayEquals(hash(3), signedHash(Crypto.getSignedDocumentHash(), Crypto.getSignatureCertificate(false).get()));

        Crypto.SetFinalDocHashResult none = Crypto.setFinalDocumentHash32Blocking(hash(4), true).get();
        assertFalse(none.buttonClicked);
        assertEquals(DeviceApi.Button.Kind.Unknown, none.buttonKind);
        Simulation.selectPad("pen 1 1 down", "button 4", "button 6");
        Crypto.SetFinalDocHashResult ok = Crypto.setFinalDocumentHash32Blocking(hash(5), true).get();
        assertTrue(ok.buttonClicked);
        assertEquals(DeviceApi.Button.Kind.Ok, ok.buttonKind);
        assertEquals(Optional.empty(), Crypto.setFinalDocumentHash32Blocking(new byte[8], true));
        CompletableFuture<Crypto.SetFinalDocHashResult> async = new CompletableFuture<>();
        assertTrue(Crypto.setFinalDocumentHash32Async(hash(6), true, async::complete));
        assertEquals(DeviceApi.Button.Kind.Ok, async.get(10, TimeUnit.SECONDS).buttonKind);
        assertArrayEquals(hash(6), signedHash(Crypto.getSignedDocumentHash(), cert));
    }

    @Test
    void bioDataOfTheLastCapture() {
        Simulation.selectPad("pen 10 20 down", "pen 30 40 up");
        assertTrue(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.Standard));
        String text = "10 20 down\n30 40 up\n";
        assertEquals(Optional.of(text), Crypto.getBioData());
        assertEquals(Optional.of(Base64.getEncoder().encodeToString(text.getBytes())),
                Crypto.getBioData(Crypto.BioDataFormat.Base64EncodedNaturaSignV2Sequence));
        Instant time = Crypto.getRtcTime().get();
        assertTrue(Duration.between(time, Instant.now()).abs().getSeconds() < 60);
    }

    @Test
    void encryptedBioData() throws Exception {
        KeyPair pair = Keys.rsa();
        Path pem = Keys.pem(dir, "decrypt.pem", pair);
        Simulation.selectPad("pen 5 6 down", "pen 7 8 up");
        assertTrue(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.Standard));
        assertTrue(Crypto.setPreliminaryDocumentHash32(hash(9)));
        assertTrue(Crypto.RealTimeDecryption.setKeyFromPem(pem));
        byte[] encrypted = Crypto.getEncryptedAesKey();
        assertEquals(0, Crypto.decryptAesKey(encrypted, hash(8), pem).length, "another preliminary hash");
        assertEquals(0, Crypto.decryptAesKey(encrypted, hash(9), Keys.pem(dir, "other.pem", Keys.rsa())).length);
        byte[] aesKey = Crypto.decryptAesKey(encrypted, hash(9), pem);
        assertEquals(32, aesKey.length);
        String cipherText = Crypto.getBioData().get();
        assertFalse(cipherText.contains("down"));
        assertEquals(Optional.of("5 6 down\n7 8 up\n"), Crypto.decryptBioText(cipherText, aesKey));
    }

    @Test
    void notaryAndCryptoIds() throws Exception {
        Simulation.selectPad("pen 1 2 down");
        assertTrue(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.Standard));
        assertTrue(Crypto.getNotaryInfo().get().contains("SN-100"));
        byte[] notaryKey = Crypto.getNotaryKey();
        assertArrayEquals(Crypto.getSignatureCertificate(false).get().getPublicKey().getEncoded(), notaryKey);
        assertTrue(Crypto.SignKey.setFromPem(Keys.pem(dir, "second.pem", Keys.rsa())));
        List<Crypto.CryptoId> ids = Crypto.getCryptoIds();
        List<byte[]> notaryKeys = Crypto.getNotaryKeys();
        assertTrue(ids.size() >= 2);
        assertEquals(ids.size(), notaryKeys.size());
        assertArrayEquals(notaryKey, notaryKeys.get(0));
        assertEquals(Optional.of(notaryKey.length), ids.get(0).getPadNotaryLength());
        assertEquals(Optional.of(Crypto.getSignatureCertificateRaw(false).length), ids.get(0).getPadCertLength());
        assertTrue(Crypto.getCryptoIdInfo().get().contains("second.pem"));
        assertTrue(Crypto.setCryptoId(ids.get(0)));
        assertEquals(ids.get(0).getDescription().get(), Crypto.getCryptoIdInfo().get().replaceAll("^crypto id 0: ([^,]*),.*$", "$1"));
    }
}
