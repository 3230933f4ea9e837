package com.quavaren.wallaby.api;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

/** An Api that signs users in: makes the RegistrationClient for the Registration feature. */
public interface RegistrationApi {

    RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider featureProvider,
                                 Registration registration);
}
