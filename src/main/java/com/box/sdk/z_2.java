/*
 * Marks a collaborator of resource type group and holds URL templates for the group list, one
 * group, its memberships, all group memberships and its collaborations, with %s filled per group;
 * the protected constructor passes null to the superclass.
 */
package com.box.sdk;

@BoxResourceType("group")
public class z_2 extends BoxCollaborator {
    public static final URLTemplate G = new URLTemplate("groups");
    public static final URLTemplate H = new URLTemplate("groups/%s");
    public static final URLTemplate I = new URLTemplate("groups/%s/memberships");
    public static final URLTemplate J = new URLTemplate("group_memberships");
    public static final URLTemplate K = new URLTemplate("groups/%s/collaborations");

    protected z_2() {
        super(null, null);
    }
}
