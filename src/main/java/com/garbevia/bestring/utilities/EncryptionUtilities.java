package com.garbevia.bestring.utilities;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All seven keys and IVs are cut from the one hex string below, so encrypt and decrypt must be
 * given the same number. Each public method catches its own failures, logs them and returns null
 * rather than throwing.
 */
public class EncryptionUtilities
{
    private static final String key = "57b8096d1a8e3d444f4ddbda474bdb1444fab2bf969cc4a12d49ed0230fe45883b4fd9e8c9b226b5564b626f3bfac811d99f000621549806fa541beee7bf795e3d5474b0133719a0b4e8664454d80a722456497c2fbb95aaad7657d5581a0aafea264bba90bf71e1849052687cf86e0e7207c912d5b70c605acb2d700d46f9d9d0fd235eeda30283d01788fcfd8863e1a4872fce264b7e9951e39b49d296bf628a64912582dad72bd3d57b921b56bc2120ae3a8365f7321ad9fbbb45365daab6fb7481df1f6c6aace6d4a1f978785cf730b3623582195afa07d9ae0a6b62b2305b96c78219a6e4dccd1015529d618c3c73025e829fccd8f8f84f3744a9ccac80865fe38e661b977d419bbe49b799e68fc6a64ad02e61dba663b6844a79173a7784fa325b758cf4985da9bcd2ed1a58d3018d6791447149c73f09b3b707ecf603";

    /**
     * method to encrypt bytes
     *
     * @param data  byte[] to encrypt
     * @param which integer specifying which encryption key to use (use values 1 to 7 inclusive)
     * @return encrypted data, or null on failure
     */
    public byte[] encrypt(final byte[] data, final int which)
    {
        byte[] eData = null;

        try
        {
            // A number outside 1 to 7 leaves the hex slice null, so BigInteger throws and this
            // method returns null.
            final SecretKey eKey = getKey(which);
            final IvParameterSpec ivSpec = getInputVector(which);

            // A new Cipher on every call means this object keeps no mutable state, so threads
            // never share a cipher.
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, eKey, ivSpec);

            // PKCS5 padding always adds 1 to 16 bytes, so the output is rounded up to the next
            // multiple of 16. For example, 20 bytes become 32 and 32 bytes become 48.
            eData = cipher.doFinal(data);
        } catch (Exception e)
        {
            Logger.error(e);
        }

        return eData;
    }

    /**
     * method to encrypt string
     *
     * @param data  string to encrypt
     * @param which integer specifying which encryption key to use (use values 1 to 7 inclusive)
     * @return string of encrypted data
     */
    public String encrypt(final String data, final int which)
    {
        String encryptedString = null;

        try
        {
            // A null string fails here and the method returns null.
            final byte[] unencryptedBytes = data.getBytes("UTF8");
            final byte[] encryptedBytes = encrypt(unencryptedBytes, which);
            encryptedString = GeneralUtilities.byteArrayToString(encryptedBytes);
        } catch (Exception e)
        {
            Logger.error(e);
        }

        return encryptedString;
    }

    /**
     * method to decrypt bytes
     *
     * @param data  bytes to decrypt
     * @param which integer specifying which encryption key to use (use values 1 to 7 inclusive)
     * @return decrypted data
     */
    public byte[] decrypt(final byte[] data, final int which)
    {
        byte[] eData = null;

        try
        {
            final SecretKey eKey = getKey(which);
            final IvParameterSpec ivSpec = getInputVector(which);

            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, eKey, ivSpec);

            // A wrong key number or altered data usually fails the padding check here. That
            // exception is caught and the method returns null.
            eData = cipher.doFinal(data);
        } catch (Exception e)
        {
            Logger.error(e);
        }

        return eData;
    }

    /**
     * method to decrypt string
     *
     * @param data  encrypted data string
     * @param which integer specifying which encryption key to use (use values 1 to 7 inclusive)
     * @return decrypted string
     */
    public String decrypt(final String data, final int which)
    {
        //The null means we failed to decrypt the string
        String decryptedString = null;

        try
        {
            final byte[] encryptedBytes = GeneralUtilities.stringToByteArray(data);

            final byte[] decryptedBytes = decrypt(encryptedBytes, which);

            // If the byte decrypt failed, conversion is skipped and the result stays null.
            if (decryptedBytes != null)
            {
                decryptedString = new String(decryptedBytes, "UTF8");
            }

        } catch (Exception e)
        {
            Logger.error(e);
        }

        return decryptedString;
    }

    /**
     * method to retrieve key by key number
     */
    private SecretKey getKey(final int keyNumber)
    {
        String keySequence = null;

        if (keyNumber == 1)
        {
            keySequence = key.substring(27, 90);
        }
        if (keyNumber == 2)
        {
            keySequence = key.substring(132, 195);
        }
        if (keyNumber == 3)
        {
            keySequence = key.substring(267, 330);
        }
        if (keyNumber == 4)
        {
            keySequence = key.substring(69, 132);
        }
        if (keyNumber == 5)
        {
            keySequence = key.substring(312, 375);
        }
        if (keyNumber == 6)
        {
            keySequence = key.substring(500, 563);
        }
        if (keyNumber == 7)
        {
            keySequence = key.substring(433, 496);
        }

        // 63 hex digits hold at most 252 bits, so with toByteArray's sign bit the key is at most
        // 32 bytes. Leading zero digits make it shorter. AES accepts only 16, 24 or 32 bytes, so
        // any other length fails at cipher init.
        final byte[] encoded = new BigInteger(keySequence, 16).toByteArray();
        final SecretKey secureKey = new SecretKeySpec(encoded, "AES");
        return secureKey;
    }

    /**
     * method to retrieve initialization vector by key number
     */
    private IvParameterSpec getInputVector(final int ivNumber)
    {
        String sequence = null;

        if (ivNumber == 1)
        {
            sequence = key.substring(94, 125);
        }
        if (ivNumber == 2)
        {
            sequence = key.substring(124, 155);
        }
        if (ivNumber == 3)
        {
            sequence = key.substring(472, 503);
        }
        if (ivNumber == 4)
        {
            sequence = key.substring(12, 43);
        }
        if (ivNumber == 5)
        {
            sequence = key.substring(200, 231);
        }
        if (ivNumber == 6)
        {
            sequence = key.substring(66, 97);
        }
        if (ivNumber == 7)
        {
            sequence = key.substring(519, 550);
        }

        // CBC needs an IV of exactly 16 bytes. 31 hex digits hold at most 124 bits, which fits in
        // 16 bytes with the sign bit. Leading zero digits give fewer bytes, and the cipher then
        // rejects the IV.
        final byte[] ivEncoded = new BigInteger(sequence, 16).toByteArray();
        final IvParameterSpec ivSpec = new IvParameterSpec(ivEncoded);
        return ivSpec;
    }
}
