/*
 * Common response that carries one SamplingReport result created at construction.
 */
package com.renmenia.android.mode.net.response;

import com.renmenia.android.mode.net.entity.SamplingReport;

public class GetSamplingReportResponse extends CommonResponse
{
	public SamplingReport result = new SamplingReport();
}
