package com.talbetro.vddocumentcapture.other;

import android.content.Context;

/**
 * The group (issuing country or international) a document belongs to.
 */
public class VDGroup {
	/** The known groups: iso code, name. */
	private static final String[][] GROUPS = {
			{"XX", "International"},
			{"AT", "Austria"},
	};

	public String isoCode;
	public String name;

	/** The group with this iso code, or null for an unknown code. */
	public static VDGroup VDGroupWithIsoCode(Context context, String isoCode) {
		for (String[] known : GROUPS) {
			if (known[0].equals(isoCode)) {
				VDGroup group = new VDGroup();
				group.isoCode = known[0];
				group.name = known[1];
				return group;
			}
		}
		return null;
	}
}
