package com.torvovik.totk.setup;

import android.view.View;

public final /* synthetic */ class SetupActivity$$ExternalSyntheticLambda151 implements View.OnClickListener {
    public final /* synthetic */ SetupActivity f$0;
    public final /* synthetic */ StorageLocation.Volume f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ long f$4;

    public /* synthetic */ SetupActivity$$ExternalSyntheticLambda151(SetupActivity setupActivity, StorageLocation.Volume volume, boolean z, boolean z2, long j) {
        this.f$0 = setupActivity;
        this.f$1 = volume;
        this.f$2 = z;
        this.f$3 = z2;
        this.f$4 = j;
    }

    /**
     * Passes the activity, volume, both flags and the long, all captured at construction, with the
     * clicked view to SetupActivity; it keeps no other state.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetupActivity.$r8$lambda$LGE_GKkQDH_EmmdmTFRRmS6tM_A(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
