// Stand-in for the platform's ERExtensionConstants: the constants interface that the tag
// library's own constants extend. No member of it is used, so it declares none.
package com.qualara.er.extension;

public interface ERExtensionConstants {
}
