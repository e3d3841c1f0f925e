package com.amazon.device.iap.model;

/** Stand-in for Amazon's in-app purchasing user data answer (the stand-in sends none). */
public class UserDataResponse {
}
