// Stand-in for the platform's ERConstants: the shared constants interface that actions and the
// SSO filter implement. The tag library uses none of its members, so it declares none.
package com.qualara.er;

public interface ERConstants {
}
