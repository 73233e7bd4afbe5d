/*
 * Runs the raw safe-area script in node against a fake document that records CSS custom
 * properties, and compares the three JSON snapshots it prints. It needs node on the PATH and must
 * run from the module directory, because the script path is relative.
 */
package com.landatia.app;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Runs res/raw/fizz_safe_area.js with node on a minimal page, the way MainActivity calls it. */
public class SafeAreaScriptTest {
    /**
     * Indirect eval runs each script at global scope. innerWidth is 400 against a viewWidthPx of
     * 800, so every inset is halved.
     */
    private static final String PAGE = String.join("\n",
        "const properties = {};",
        "globalThis.window = globalThis;",
        "globalThis.innerWidth = 400;",
        "globalThis.document = { documentElement: { style: {",
        "    setProperty: (name, value) => { properties[name] = value; },",
        "    removeProperty: (name) => { delete properties[name]; } } } };",
        "const script = require('fs').readFileSync(process.argv[1], 'utf8');",
        "(0, eval)(script);",
        "(0, eval)(script + '\\n;window.__fizzSafeArea&&window.__fizzSafeArea.update('",
        "    + '{\"enabled\":true,\"viewWidthPx\":800,\"top\":80,\"right\":30,\"bottom\":40,\"left\":30,'",
        "    + '\"hardLeft\":0,\"hardRight\":20});');",
        "console.log(JSON.stringify(properties));",
        "(0, eval)(script);",
        "console.log(JSON.stringify(properties));",
        "(0, eval)('window.__fizzSafeArea&&window.__fizzSafeArea.update({enabled:false});');",
        "console.log(JSON.stringify(properties));");

    @Test
    public void updateSetsScaledInsetsAndDisabledClearsThem() throws IOException, InterruptedException {
        // The script path becomes process.argv[1] for the -e program. Merging stderr into stdout
        // lets node errors appear in the failure message.
        Process node = new ProcessBuilder("node", "-e", PAGE, "src/main/res/raw/fizz_safe_area.js")
            .redirectErrorStream(true)
            .start();
        String output = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, node.waitFor());
        // Worked numbers at scale 0.5: top 80 to 40px, sides 30 to 15px, bottom 40 to 20px,
        // hardRight 20 to 10px.
        String applied = "{\"--fizz-safe-area-top\":\"40px\",\"--fizz-safe-area-right\":\"15px\","
            + "\"--fizz-safe-area-bottom\":\"20px\",\"--fizz-safe-area-left\":\"15px\","
            + "\"--fizz-safe-area-hard-left\":\"0px\",\"--fizz-safe-area-hard-right\":\"10px\"}";
        // The second snapshot matches the first, so evaluating the script again keeps applied
        // values. The disabled update then removes every property.
        assertEquals(applied + "\n" + applied + "\n{}\n", output);
    }
}
