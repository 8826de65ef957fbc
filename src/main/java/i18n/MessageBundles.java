/*
 * With no session or an empty language it does the usual lookup for the JVM's default locale;
 * otherwise it asks for the session language with a no-fallback control, which skips the default
 * locale, so a language without its own file gets the base messages file.
 */
package i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

import com.lormeza.cisa.card.Start;

/**
 * The user messages, in the language of the session.
 */
public class MessageBundles
{
    public static ResourceBundle load()
    {
        if (Start.session == null || StringUtils.isEmpty(Start.session.language))
        {
            return ResourceBundle.getBundle("i18n/messages");
        }
        return ResourceBundle.getBundle("i18n/messages", new Locale(Start.session.language),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    }
}
