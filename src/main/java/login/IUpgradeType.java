/*
 * Holds one shared three-string list; interface fields are implicitly public static final.
 */
package login;

import utils.ArString;

public interface IUpgradeType {
    ArString RESPECT_SILENT_UPGRADE = new ArString(new String[]{"n", "sn", "cn"});
}
