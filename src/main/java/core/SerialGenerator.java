package core;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * The 6-character code of the connected card reader, that a cloud administrator registers for activation.
 */
public class SerialGenerator
{
    public static final String NO_READER = "------";

    /**
     * The first reader's name as 6 upper-case hex digits, or "------" without a reader or PC/SC service.
     */
    public String generate()
    {
        try
        {
            final List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
            if (terminals.isEmpty())
            {
                return NO_READER;
            }
            final CRC32 crc = new CRC32();
            crc.update(terminals.get(0).getName().getBytes(StandardCharsets.UTF_8));
            return String.format("%06X", crc.getValue() & 0xFFFFFF);
        }
        catch (CardException e)
        {
            AppLog.log((short) 2, "No card reader: " + e.getMessage());
            return NO_READER;
        }
    }
}
