/*
 * Builds OTA packages signed the whole-file way and checks that the demo's Android upgrade copies
 * a trusted one to /data/update.zip, writes the recovery command and asks for a recovery reboot,
 * and that an unsigned, altered or foreign-signed package is refused. Signer makes a fresh RSA key
 * and self-signed certificate per instance, and certificatesZip puts that certificate where the
 * app reads its OTA certificates, so only packages signed by the same Signer are trusted. Paths
 * the app writes are claimed first so AppTestBase puts them back.
 */
package com.obvenia.upgradesdkdemo;

import android.content.Context;
import android.os.PowerManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OtaUpgradeTest extends AppTestBase {
    /**
     * Placing a zip here replaces the device's certificate list, which restoreFiles puts back
     * after each test.
     */
    static final String OTA_CERTS = "/system/etc/security/otacerts.zip";

    /** A key and its self-signed certificate. */
    static class Signer {
        final KeyPair mKeys;
        final X509Certificate mCertificate;

        Signer() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            // Each instance makes a new 2048-bit RSA key, so two Signers have different keys and
            // certificates.
            mKeys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=ota test");
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
                    .build(mKeys.getPrivate());
            // Issuer and subject are the same name; the certificate is valid from the epoch until
            // 86400000 ms, one day, after creation.
            mCertificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0),
                            new Date(System.currentTimeMillis() + 86400000L), name,
                            mKeys.getPublic()).build(signer));
        }

        /** Signs a zip whole-file: its comment becomes the signature and the 6-byte footer. */
        byte[] sign(byte[] zip) throws Exception {
            // ZipOutputStream writes no archive comment, so the last two bytes are the end
            // record's zero comment length; they are left out of what is signed and written again
            // below.
            byte[] signedPart = Arrays.copyOf(zip, zip.length - 2);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build()).setDirectSignature(true)
                    .build(new JcaContentSignerBuilder("SHA256withRSA")
                            .build(mKeys.getPrivate()), mCertificate));
            // The false argument keeps the content out of the CMS structure, so only the signature
            // over signedPart is encoded; setDirectSignature(true) signs the content digest with
            // no signed attributes.
            byte[] signature = generator.generate(new CMSProcessableByteArray(signedPart), false)
                    .getEncoded();
            // The comment holds the signature plus the 6-byte footer, and its length must fit the
            // 2 little-endian bytes written: a 1000-byte signature gives 1006, written EE 03.
            int commentSize = signature.length + 6;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(signedPart);
            out.write(new byte[]{(byte) commentSize, (byte) (commentSize >> 8)});
            out.write(signature);
            // Because the signature opens the comment, the distance from the file's end back to
            // the signature and the comment length are both commentSize, with FF FF between them.
            out.write(new byte[]{(byte) commentSize, (byte) (commentSize >> 8), (byte) 0xFF,
                    (byte) 0xFF, (byte) commentSize, (byte) (commentSize >> 8)});
            return out.toByteArray();
        }

        byte[] certificatesZip() throws Exception {
            // One PEM entry: the DER certificate in MIME Base64, with its line breaks, between the
            // standard armour lines.
            return zip(Collections.singletonMap("ota.x509.pem", ("-----BEGIN CERTIFICATE-----\n"
                    + java.util.Base64.getMimeEncoder().encodeToString(mCertificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII)));
        }
    }

    /**
     * Entries are written in the map's iteration order, which is why callers pass a LinkedHashMap
     * or a singleton.
     */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return out.toByteArray();
    }

    /**
     * Each call makes a new Signer and installs its certificate, so a package built here is
     * trusted only until another call replaces that list.
     */
    private byte[] trustedPackage() throws Exception {
        Signer signer = new Signer();
        place(OTA_CERTS, signer.certificatesZip());
        return signer.sign(zip(Collections.singletonMap("payload.bin",
                DeviceUpgradeTest.firmware(3000))));
    }

    @Test
    public void signedPackageIsInstalledThroughRecovery() throws Exception {
        byte[] ota = trustedPackage();
        place("/sdcard/update.zip", ota);
        // The app writes both files; claiming them first gets them restored after the test.
        claim("/data/update.zip");
        claim("/cache/recovery/command");
        startApp();
        mDriver.tap("upgrade_android");
        assertEquals("ANDROID upgrade result: SUCCESS", lastHint());
        assertArrayEquals(ota, Files.readAllBytes(new java.io.File("/data/update.zip").toPath()));
        assertEquals("--update_package=/data/update.zip", new String(Files.readAllBytes(
                new java.io.File("/cache/recovery/command").toPath()), StandardCharsets.UTF_8));
        PowerManager powerManager = (PowerManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.POWER_SERVICE);
        // Robolectric's PowerManager shadow records the reboot the app asked for instead of
        // rebooting.
        assertEquals(Collections.singletonList("recovery-update"),
                shadowOf(powerManager).getRebootReasons());
    }

    @Test
    public void packagesFailingVerificationAreIllegal() throws Exception {
        byte[] ota = trustedPackage();
        byte[] unsigned = zip(Collections.singletonMap("payload.bin", new byte[10]));
        byte[] tampered = ota.clone();
        // Byte 40 lies inside the signed part, so flipping its lowest bit breaks the digest the
        // signature covers.
        tampered[40] ^= 1;
        // Signed by a different key, whose certificate is not the one trustedPackage installed.
        byte[] untrusted = new Signer().sign(unsigned);
        startApp();
        // One app session checks all three, each placement overwriting the same claimed path.
        for (byte[] illegal : Arrays.asList(unsigned, tampered, untrusted)) {
            place("/sdcard/update.zip", illegal);
            mDriver.tap("upgrade_android");
            assertEquals("ANDROID upgrade result: ILLEGAL_PACKAGE", lastHint());
        }
    }
}
