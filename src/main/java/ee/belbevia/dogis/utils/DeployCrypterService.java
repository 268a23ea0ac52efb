/*
 * Encrypts and decrypts strings with AES-GCM under one key taken from application.group.key,
 * producing Base64 text. encrypt draws a fresh random 12-byte IV, encrypts through encryptText and
 * packs a length byte, the IV and the ciphertext with responseBase64; decrypt unpacks that layout
 * and checks the GCM tag. Both share one Cipher, so each init and doFinal pair runs under a lock.
 * With no key configured, or no cipher available, both public methods throw IllegalStateException.
 */
package ee.belbevia.dogis.utils;

import ee.belbevia.dogis.exception.ManagedServerException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
public class DeployCrypterService {

  protected static final String CRYPTO_TRANSFORMATION = "AES/GCM/NoPadding";
  protected static final int IV_LENGTH = 12;
  /**
   * The 128-bit authentication tag is appended to the ciphertext, adding 16 bytes to the output.
   */
  protected static final int TAG_LENGTH_BIT = 128;
  private final Logger logger = LoggerFactory.getLogger(DeployCrypterService.class);

  private final SecureRandom secureRandom;
  /**
   * Guards the shared cipher so one thread cannot re-initialize it while another is mid-operation.
   */
  private final Lock lock = new ReentrantLock();
  protected final SecretKeySpec secret;
  protected Cipher cipher;

  /**
   * Service implements encrypt and decrypt operations of String content.
   *
   * @param theKey The shared key, padded to 32 characters.
   */
  protected DeployCrypterService(@Value("${application.group.key:}") String theKey) {
    secureRandom = new SecureRandom();
    if (StringUtils.isBlank(theKey)) {
      logger.warn("Parameter {application.group.key} not provided");
      secret = null;
    } else {
      // Pads with '%' to 32 characters, giving a 32-byte AES-256 key for keys up to that length;
      // key abc becomes abc followed by 29 percent signs.
      secret =
          new SecretKeySpec(
              StringUtils.rightPad(theKey, 32, '%').getBytes(StandardCharsets.US_ASCII), "AES");
      try {
        cipher = Cipher.getInstance(CRYPTO_TRANSFORMATION);
      } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
        // The error is only logged; cipher stays null and the public methods then throw
        // IllegalStateException.
        logger.error(ex.getMessage(), ex);
      }
    }
  }

  /**
   * Encrypt data.
   *
   * @param value Plain stringto encrypt.
   * @return Encrypted value.
   * @throws ManagedServerException Server error occured.
   */
  public String encrypt(String value) throws ManagedServerException {
    if (cipher == null) {
      throw new IllegalStateException(CRYPTO_TRANSFORMATION);
    }
    byte[] iv = getInitializationVector();
    // Each call uses a new IV, since GCM must not reuse an IV with the same key.
    byte[] encryptedData = encryptText(value, secret, new GCMParameterSpec(TAG_LENGTH_BIT, iv));
    return responseBase64(iv, encryptedData);
  }

  /**
   * Decrypt value.
   *
   * @param encryptedValue Base64 encoded encrypted data.
   * @return Plain same data.
   * @throws ManagedServerException Decryption failed.
   */
  public String decrypt(final String encryptedValue) throws ManagedServerException {
    if (cipher == null) {
      throw new IllegalStateException(CRYPTO_TRANSFORMATION);
    }
    byte[] iv;
    byte[] encrypted;
    try {
      // Layout is one IV-length byte, the IV, then ciphertext with tag: a 5-byte plaintext gives 1
      // + 12 + 21 = 34 bytes, 48 Base64 characters.
      ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.getDecoder().decode(encryptedValue));
      // The byte is signed; a stored value above 127 reads as negative and ends in
      // NegativeArraySizeException.
      byte ivLength = byteBuffer.get();
      iv = new byte[ivLength];
      byteBuffer.get(iv);
      encrypted = new byte[byteBuffer.remaining()];
      byteBuffer.get(encrypted);
    } catch (IllegalArgumentException | BufferUnderflowException | NegativeArraySizeException ex) {
      // Not base64, or shorter than its IV length says.
      throw new ManagedServerException(ex.getMessage());
    }

    GCMParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);

    lock.lock();
    try {
      cipher.init(Cipher.DECRYPT_MODE, secret, parameterSpec);
      // A wrong key or altered data fails the tag check here and surfaces as
      // ManagedServerException.
      byte[] dec = cipher.doFinal(encrypted);
      return new String(dec, StandardCharsets.UTF_8);
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new ManagedServerException(ex.getMessage());
    } finally {
      lock.unlock();
    }
  }

  protected String responseBase64(final byte[] iv, byte[] cipherText) {
    ByteBuffer byteBuffer =
        ByteBuffer.allocate(1 + IV_LENGTH + cipherText.length).put((byte) IV_LENGTH).put(iv).put(cipherText);
    return Base64.getEncoder().encodeToString(byteBuffer.array());
  }

  protected byte[] encryptText(String password, SecretKey key, GCMParameterSpec parameterSpec)
      throws ManagedServerException {
    lock.lock();
    try {
      cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec);
      return cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new ManagedServerException(ex.getMessage());
    } finally {
      lock.unlock();
    }
  }

  protected byte[] getInitializationVector() {
    byte[] iv = new byte[IV_LENGTH];
    secureRandom.nextBytes(iv);
    return iv;
  }
}
