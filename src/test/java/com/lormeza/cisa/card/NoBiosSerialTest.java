/*
 * With the default config and no gateway started, main is expected to show only the empty BIOS
 * serial message and to call System.exit(-1), which the trap turns into ExitTrapped.
 */
package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class NoBiosSerialTest
{
    @AfterAll
    static void removeTraps()
    {
        stop();
    }

    @Test
    void startWithoutBiosSerialSaysItIsEmptyAndEnds() throws Exception
    {
        trapDialogsAndExit();
        writeConfig();

        assertThrows(ExitTrapped.class, () -> Start.main(new String[0]));

        assertEquals(List.of("BIOS serial number is empty"), dialogs);
        assertEquals(List.of(-1), exits);
    }
}
