/*
 * Retrofit endpoints for registering and logging in through a third-party service. The service
 * type fills the path segment, and each call posts an SnRegisterRequestBody and returns a String.
 */
package com.zalnodor.balance;

import com.zalnodor.balance.model.SnRegisterRequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface BalanceByApi {
	@POST("v1/auth/third_party/{SN_TYPE}")
	Call<String> registerViaSN(@Path("SN_TYPE") String SN_TYPE, @Body SnRegisterRequestBody snRequestBody);

	@POST("v1/auth/third_party/login/{SN_TYPE}")
	Call<String> loginViaSN(@Path("SN_TYPE") String SN_TYPE, @Body SnRegisterRequestBody snRequestBody);
}
