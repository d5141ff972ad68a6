// Stand-in for the common library's Constants: the steps of the startup flow that MainActivity drives.
package com.teltano.stimart.common;

public interface Constants {
    int STEP_START = 0;
    int STEP_VERIFICATION = 1;
    int STEP_VERIFICATION_FAILURE = 2;
    int STEP_VERIFICATION_SUCCESS = 3;
    int STEP_VISIT = 4;
    int STEP_LOGIN_SUCCESS = 5;
    int STEP_SYNCHRO_DATA = 6;
    int STEP_CREATE_ACCOUNT_SUCCESS = 7;
    int STEP_SUBSCRIPTION_SUCCESS = 8;
    int STEP_ALL_DONE = 9;
    int STEP_QUIT_ON_SUBSCRIPTION_EXPIRED = 10;
}
