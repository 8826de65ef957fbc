/*
 * Covers the case with no PC/SC reader: the code is the six dashes, and installDevice returns
 * STATUS_NO_READER without showing any dialog.
 */
package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import core.SerialGenerator;

class NoReaderTest
{
    @AfterAll
    static void removeTraps()
    {
        stop();
    }

    @Test
    void withoutPcscServiceTheCodeIsDashesAndNoHeloIsSent() throws Exception
    {
        trapDialogsAndExit();
        // nothing listens there: a HELO would show the contacting error
        writeConfig("AEROCloudURI=http://127.0.0.1:" + freePort() + "/flex");
        Start.readConfig();

        assertEquals("------", new SerialGenerator().generate());
        // Passes only on a machine with no reader or no PC/SC service.
        assertEquals(Start.STATUS_NO_READER, Start.installDevice());
        assertEquals(List.of(), dialogs);
    }
}
