// Stand-in for ksoap2's SoapEnvelope, which no registry here serves: the SOAP version constant.
package org.ksoap2;

public class SoapEnvelope
{
	public static final int VER11 = 11;
}
