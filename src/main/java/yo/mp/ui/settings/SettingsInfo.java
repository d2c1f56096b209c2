/*
 * Supplies HTML or plain text fragments for a settings screen, chosen by language flags and build
 * configuration; some getters return an empty string.
 */
package yo.mp.ui.settings;

import rs.core.CoreConfig;
import rs.core.locale.LocalizedStrings;
import rs.core.system.DeviceInfo;

import yo.core.options.PrefsStore;

public final class SettingsInfo {

    public final String getForumLink() {
        // The forum block is returned only when device info is available and the language is in
        // the CIS group.
        if (DeviceInfo.INSTANCE.isAvailable() && LocalizedStrings.INSTANCE.isCisLanguage()) {
            return "Задайте нам вопрос или сообщите о проблеме.\n" +
                    "    <a href=\"http://4pda.to/forum/index.php?showtopic=566120\" " +
                    "target=\"_blank\">Погода Nimbus на 4PDA</a><br/>\n" +
                    "    <br/>\n" +
                    "    ";
        } else {
            return "";
        }
    }

    public final String getVersionInfo() {
        String str = DeviceInfo.INSTANCE.getVersionName();
        if (CoreConfig.showClientId) {
            String str2 = "\n                            \n                            <br/>cid=" +
                    PrefsStore.getClientId() +
                    "\n                            ";
            // trimIndent drops the blank first and last lines and the common indent. For version
            // name X and client id 42, the result is X, a newline, then <br/>cid=42.
            str = str + kotlin.text.StringsKt.trimIndent(str2);
        }
        return str;
    }

    public final String getMadeInText() {
        if (LocalizedStrings.INSTANCE.isCisLanguage()) {
            return "Сделано в России, с любовью.";
        } else {
            return "Made in Russia with Love.";
        }
    }

    public final String getFacebookLink() {
        // This test uses isRussian, unlike the isCisLanguage checks in the other getters; for
        // Russian the empty string is returned.
        if (!LocalizedStrings.INSTANCE.isRussian()) {
            return "Follow the project: <a href=\"http://social.example/nimbus\" " +
                    "target=\"_blank\">social.example/nimbus</a><br/>\n";
        } else {
            return "";
        }
    }
}
