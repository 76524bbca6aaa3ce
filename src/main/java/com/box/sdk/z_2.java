package com.box.sdk;

@m0_2("group")
public class z_2 extends k_2 {
    /**
     * In the templates that contain %s, the %s must be filled in by formatting before the path is
     * used.
     */
    public static final l1_2 G = new l1_2("groups");
    public static final l1_2 H = new l1_2("groups/%s");
    public static final l1_2 I = new l1_2("groups/%s/memberships");
    public static final l1_2 J = new l1_2("group_memberships");
    public static final l1_2 K = new l1_2("groups/%s/collaborations");

    /**
     * Both arguments to the superclass constructor are null.
     */
    protected z_2() {
        super(null, null);
    }
}
