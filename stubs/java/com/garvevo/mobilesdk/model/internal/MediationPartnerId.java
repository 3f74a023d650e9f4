// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.model.internal.MediationPartnerId.
package com.garvevo.mobilesdk.model.internal;

public enum MediationPartnerId {
    MILLENNIAL("Millennial");

    private final String partnerName;

    MediationPartnerId(final String partnerName) {
        this.partnerName = partnerName;
    }

    public String getPartnerName() {
        return this.partnerName;
    }
}
