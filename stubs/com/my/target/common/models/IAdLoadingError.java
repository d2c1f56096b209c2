// Stand-in for myTarget (not the library).
package com.my.target.common.models;

public interface IAdLoadingError {
    int getCode();

    String getMessage();
}
