/*
 * Stand-in for the security filter library's exception: the errors its filter found in one request.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;

public class IAMSecurityException extends RuntimeException {

	private final ArrayList<ErrorInfo> errors;
	private final String referrer;

	public IAMSecurityException(ArrayList<ErrorInfo> errors, String referrer) {
		super(errors.get(0).getErrorCode());
		this.errors = errors;
		this.referrer = referrer;
	}

	public ArrayList<ErrorInfo> getErrorsList() {
		return errors;
	}

	/**
	 * The code of the first error.
	 */
	public String getErrorCode() {
		return getMessage();
	}

	public String getReferrer() {
		return referrer;
	}

	/**
	 * One failed check: its code, the parameter and rule it concerns (none for a throttle), the parameter's
	 * occurrence count, the referrer and, for a throttle, the lock.
	 */
	public static class ErrorInfo {

		private final String errorCode;
		private final String parameterName;
		private final ParameterRule parameterRule;
		private final int noOfOccurance;
		private final String referrer;
		private final AccessInfoLock accessInfoLock;

		public ErrorInfo(String errorCode, String parameterName, ParameterRule parameterRule, int noOfOccurance, String referrer, AccessInfoLock accessInfoLock) {
			this.errorCode = errorCode;
			this.parameterName = parameterName;
			this.parameterRule = parameterRule;
			this.noOfOccurance = noOfOccurance;
			this.referrer = referrer;
			this.accessInfoLock = accessInfoLock;
		}

		public String getErrorCode() {
			return errorCode;
		}

		public String getParameterName() {
			return parameterName;
		}

		public ParameterRule getParameterRule() {
			return parameterRule;
		}

		/**
		 * The rule of a value inside a JSON template parameter. The stand-in filter checks no templates, so none.
		 */
		public ParameterRule getEmbedParameterRule() {
			return null;
		}

		/**
		 * The name of a value inside a stream or JSON template parameter. The stand-in filter checks none.
		 */
		public String getEmbedParameterName() {
			return null;
		}

		public int getNoOfOccurance() {
			return noOfOccurance;
		}

		public String getReferrer() {
			return referrer;
		}

		public AccessInfoLock getAccessInfoLock() {
			return accessInfoLock;
		}
	}
}
