package com.veldavia.app.api;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/** The checking backend: submit text or a file as a job, then poll the job for its result. */
public interface ApiService {

  @POST("verify/text")
  Call<ApiModels.JobCreated> verifyText(@Body ApiModels.TextRequest request);

  /** The part is named "file". */
  @Multipart
  @POST("verify/media")
  Call<ApiModels.JobCreated> verifyMedia(@Part MultipartBody.Part file);

  @GET("result/{jobId}")
  Call<ApiModels.Result> result(@Path("jobId") String jobId);

  @GET("health")
  Call<ApiModels.Health> health();
}
