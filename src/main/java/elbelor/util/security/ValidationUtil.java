package elbelor.util.security;

import java.util.AbstractMap;
import java.util.regex.Pattern;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation utility class for user input such as passwords.
 */
public class ValidationUtil {

    private static final Logger log = LoggerFactory.getLogger(ValidationUtil.class);

    /**
     * Checks a password against the regulations named (comma separated) in "common/passwordRegex".
     *
     * @param pw the password to check
     * @return (true, "") when every named regulation matches, otherwise (false, the explanations of
     *         the regulations that failed)
     */
    public static AbstractMap.SimpleEntry<Boolean, String> validatePassword(String pw) {
        String regexPattern = Config.getInstance().getString("common/passwordRegex");
        if (regexPattern == null || regexPattern.isBlank()) return new AbstractMap.SimpleEntry<>(true, "");

        StringBuilder returnMessage = new StringBuilder();
        boolean bOK = true;
        for (String name : regexPattern.split(",")) {
            Enums.PASSWORD_REGULATION regulation;
            try {
                regulation = Enums.PASSWORD_REGULATION.getTypeFromName(name.trim());
            } catch (Exception e) {
                log.trace("Can not convert string('{}') to PASSWORD_REGULATION ", name, e);
                continue;
            }
            if (!Pattern.compile(regulation.getRegulation()).matcher(pw).find()) {
                returnMessage.append(regulation.getExplanation());
                bOK = false;
            }
        }
        return new AbstractMap.SimpleEntry<>(bOK, returnMessage.toString());
    }
}
