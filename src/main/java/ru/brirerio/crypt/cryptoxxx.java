package ru.brirerio.crypt;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

/**
 * Класс для шифрования.
 */
@SuppressWarnings({"MagicNumber"})
public class cryptoxxx
{
    // Upper-case digits used by toHex; MD5_encodeHEX builds lower-case hex instead, so the two
    // outputs differ in case.
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Шифрует строку с помощью other ключа.
     *
     * @param other   ключ шифрования.
     * @param message шифруемое сообщение.
     * @return зашифрованную в BASE64 строку или пустую строку в случае
     *         возникновения ошибки.
     */
    public static String encrypt(String other, String message) throws Exception
    {
        // Uses the platform default charset, and decrypt decodes with it too, so both ends must
        // share it. A null message throws here, before the try, while an empty one returns an
        // empty string.
        byte[] Textbytes = message.getBytes();

        String out = "";
        if (Textbytes.length != 0)
        {
            try
            {
                // шифруем
                RC4Engine cipher = new RC4Engine();
                // The key is the first 10 bytes of the 32-character hex MD5 of other. For example,
                // a digest starting "0a1b2c3d4e" gives the ASCII key "0a1b2c3d4e". decrypt must
                // derive the key the same way.
                CipherParameters params = new KeyParameter(MD5_encodeHEX(other).getBytes(), 0, 10);
                cipher.init(true, params);

                // RC4 is a stream cipher, so the output is exactly as long as the input.
                byte[] cipherText = new byte[Textbytes.length];
                cipher.processBytes(Textbytes, 0, Textbytes.length, cipherText, 0);
                out = new String(Base64.encode(cipherText));
                cipher.reset();
            }
            catch (Exception i)
            {
                // Any failure yields an empty string, the same as empty input, so callers cannot
                // tell the two apart.
                out = "";
            }
        }
        return out;
    }

    /**
     * Расшифровывает строку с помощью other ключа.
     *
     * @param other   ключ шифрования.
     * @param message расшифровываемое сообщение.
     * @return расшифрованную строку или пустую строку в случае
     *         возникновения ошибки.
     */
    public static String decrypt(String other, String message) throws Exception
    {
        byte[] codeText = message.getBytes();
        String out = "";

        if (codeText.length != 0)
        {
            try
            {
                // дешифруем
                RC4Engine cipher = new RC4Engine();
                CipherParameters params = new KeyParameter(MD5_encodeHEX(other).getBytes(), 0, 10);
                cipher.init(false, params);

                // Malformed Base64 ends in the catch and gives an empty result.
                byte[] codeText2 = Base64.decode(codeText);

                byte[] plainText = new byte[codeText2.length];
                cipher.processBytes(codeText2, 0, codeText2.length, plainText, 0);

                // Decoded with the default charset, mirroring encrypt.
                out = new String(plainText);
                cipher.reset();
            }
            catch (Exception i)
            {
                out = "";
            }
        }
        return out;
    }

    /**
     * Получение MD5 для строки.
     *
     * @param message строка для которой нужно получить MD5.
     * @return Строка содержащая в себе MD5 для message.
     */
    public static String MD5_encodeHEX(String message)
    {
        MD5Digest md = new MD5Digest();
        md.update(message.getBytes(), 0, message.getBytes().length);
        byte[] md5 = new byte[md.getDigestSize()];
        md.doFinal(md5, 0);
        StringBuffer MD5 = new StringBuffer();
        for (int i = 0; i < md5.length; i++)
        {
            String tmp = Integer.toHexString(md5[i] & 0xFF);
            // Pads single-digit bytes so every byte takes two characters; 0x0A becomes "0a". The
            // result is always 32 lower-case characters.
            if (tmp.length() == 1) MD5.append('0');
            MD5.append(tmp);
        }

        return MD5.toString();
    }

    /**
     * Получение hex-кода для строки.
     *
     * @param in Строка для которой генерится hex-код.
     * @return Строка содержащая в себе hex-код для in.
     */
    public static String toHex(String in)
    {
        return toHex(in.getBytes());
    }

    /**
     * Получение строки для hex-кода.
     *
     * @param in Строка, содержащая в себе hex-код.
     * @return Расшифрованная строка из hex-кода.
     */
    public static String fromHex(String in)
    {
        return new String(toByte(in));
    }

    /**
     * Преобразует строку in в массив byte.
     *
     * @param in Строка,для которой формируется массив byte
     * @return Массив byte.
     */
    public static byte[] toByte(String in)
    {
        // Two hex characters make one byte, and a trailing odd character is ignored, so "0A1"
        // gives one byte. Non-hex text throws NumberFormatException.
        byte[] out = new byte[in.length() / 2];
        for (int i = 0; i < out.length; i++)
        {
            int a = i * 2;
            // Parsing "FF" gives 255, and byteValue wraps it to -1.
            out[i] = Integer.valueOf(in.substring(a, a + 2), 16).byteValue();
        }
        return out;
    }

    /**
     * Формирует hex-код из массива byte in.
     *
     * @param in Массив byte,из которого формируется hex-код.
     * @return hex-код для in.
     */
    public static String toHex(byte[] in)
    {
        if (in == null) return "";
        StringBuffer sb = new StringBuffer(in.length * 2);
        for (int i = 0; i < in.length; i++)
        {
            appendHex(sb, in[i]);
        }
        return sb.toString();
    }

    /**
     * Служебная функция.
     *
     * @param sb Куда добавлять строку с hex-кодом.
     * @param b  Что добавлять.
     */
    private static void appendHex(StringBuffer sb, byte b)
    {
        // The shift keeps the sign of negative bytes, so the mask is needed to get the high
        // nibble; -1 (0xFF) becomes "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
