// Stand-in for ksoap2's SoapSerializationEnvelope: holds the request and the parsed result.
package org.ksoap2.serialization;

public class SoapSerializationEnvelope
{
	public boolean dotNet;
	public SoapObject bodyOut;
	public SoapPrimitive bodyIn;
	public SoapSerializationEnvelope(int version)
	{
	}
	public void setOutputSoapObject(SoapObject request)
	{
		bodyOut = request;
	}
	public Object getResponse()
	{
		return bodyIn;
	}
}
