/*
 * Checks how TextFormatting turns ampersand codes and MiniMessage tags into section-sign legacy
 * text and into plain text.
 */
package com.telvetor.noblesteeds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextFormattingTest {

    @Test
    void miniMessageAndAmpersandCodesBecomeLegacyTextThroughTheShadedAdventure() {
        assertEquals("§aHello §lthere", TextFormatting.legacy("&aHello &lthere"));
        assertEquals("§cRed", TextFormatting.legacy("<red>Red</red>"));
        // A tag that is not known, such as <name>, stays unchanged in the plain output.
        assertEquals("Star <name>", TextFormatting.plain("<gold>Star</gold> <name>"));
    }
}
