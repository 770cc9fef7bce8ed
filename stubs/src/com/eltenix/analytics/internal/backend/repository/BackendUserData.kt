// Stand-in for the analytics SDK's base type of the user data kept by its backend.
package com.eltenix.analytics.internal.backend.repository

abstract class BackendUserData
