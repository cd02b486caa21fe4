// Stand-in for the host platform: the string checks of commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
