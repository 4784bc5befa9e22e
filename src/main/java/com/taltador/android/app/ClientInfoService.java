/*
 * Declares a REST client proxy with one annotated method: a multipart POST that uploads an error
 * file to a path built from project, version, type and extra-info values, and reports through the
 * given callback.
 */
package com.taltador.android.app;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Outside;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

import java.io.File;

@Outside(uri = "http://203.0.113.10:7777/info")
public interface ClientInfoService extends RESTfulClientProxy{

	@Endpoint(method = HttpMethod.MultipartPOST, uri = "/rest/errors/{projectName}/{versionNum}/{type}/{extInfo}/upload?token={token}")
	AsyncOperation uploadErrorFile(@PathVariable("projectName") String projectName,
			@PathVariable("versionNum") String versionNum,
			@PathVariable("type") String type,
			@PathVariable("extInfo") String extInfo,
			@Param("upload") File file,
			AsyncCallback callback);
	

}
