package com.obvenia.stubs;

import android.os.RecoverySystem;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for RecoverySystem.verifyPackage, whose PKCS#7 code cannot run on this JVM; the rest of
 * RecoverySystem stays real. It checks a whole-file signed OTA package with BouncyCastle: the
 * footer (the last 6 bytes of the zip comment: signature start, 0xFF 0xFF, comment size, 16-bit
 * little-endian each), the end-of-central-directory record, and the CMS signature over the file up
 * to the comment-length field, by a signer whose certificate is in the certificates zip (the
 * device's /system/etc/security/otacerts.zip when none is given). Any failure throws
 * SignatureException.
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    private static final String DEFAULT_KEYSTORE = "/system/etc/security/otacerts.zip";
    private static final int FOOTER_SIZE = 6;
    private static final int EOCD_SIZE = 22;

    /**
     * The listener is ignored and never told of progress, unlike RecoverySystem.verifyPackage on
     * Android, which reports progress to a non-null listener while it reads the package.
     */
    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
                                        File deviceCertsZipFile)
            throws IOException, GeneralSecurityException {
        byte[] zip = Files.readAllBytes(packageFile.toPath());
        int length = zip.length;
        if (length < EOCD_SIZE) {
            throw new SignatureException("package is too short");
        }
        byte[] footer = Arrays.copyOfRange(zip, length - FOOTER_SIZE, length);
        if (footer[2] != (byte) 0xFF || footer[3] != (byte) 0xFF) {
            throw new SignatureException("no signature in file (no footer)");
        }
        int signatureStart = littleEndian16(footer, 0);
        int commentSize = littleEndian16(footer, 4);
        int eocd = length - commentSize - EOCD_SIZE;
        // Android's verifyPackage also throws when the end-of-directory signature bytes recur
        // after the record's start, and this stub makes no such scan.
        if (signatureStart <= FOOTER_SIZE || signatureStart > commentSize || eocd < 0
                || littleEndian16(zip, eocd) != 0x4B50 || littleEndian16(zip, eocd + 2) != 0x0605
                || littleEndian16(zip, eocd + 20) != commentSize) {
            throw new SignatureException("no signature in file (bad footer or end of directory)");
        }
        byte[] signedContent = Arrays.copyOf(zip, length - commentSize - 2);
        byte[] signature = Arrays.copyOfRange(zip, length - signatureStart, length - FOOTER_SIZE);

        List<X509Certificate> trusted = readCertificates(
                deviceCertsZipFile == null ? new File(DEFAULT_KEYSTORE) : deviceCertsZipFile);
        try {
            CMSSignedData signedData = new CMSSignedData(
                    new CMSProcessableByteArray(signedContent), signature);
            // Any signer whose certificate is trusted passes here, whereas Android checks only the
            // first signer, comparing the public key of the block's first certificate with the
            // trusted ones.
            for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
                for (X509Certificate certificate : trusted) {
                    if (signer.getSID().match(new X509CertificateHolder(certificate.getEncoded()))
                            && signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                            .setProvider(new BouncyCastleProvider()).build(certificate))) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            throw new SignatureException("signature verification failed: " + e, e);
        }
        throw new SignatureException("signature is not from a trusted certificate");
    }

    private static List<X509Certificate> readCertificates(File certsZip)
            throws SignatureException {
        List<X509Certificate> certificates = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(certsZip.toPath()))) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    certificates.add((X509Certificate) factory.generateCertificate(
                            new java.io.ByteArrayInputStream(readAll(in))));
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new SignatureException("cannot read certificates from " + certsZip + ": " + e, e);
        }
        return certificates;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static int littleEndian16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }
}
