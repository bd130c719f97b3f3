/*
 * Holds a DESede IV as an IvParameterSpec and converts it to and from a DER sequence. That
 * sequence has a single element with tag 4, the OCTET STRING tag, holding the IV bytes. Encoding
 * and decoding both go through DerSequence, and the raw form is the bare IV. ivSpec is null until
 * an engineInit overload runs.
 */
package oracle.security.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DES3Parameters extends AlgorithmParametersSpi {

    private IvParameterSpec ivSpec;

    protected byte[] engineGetEncoded(String format) throws IOException {
        byte[] encodedParams;

        // Only "RAW" yields the bare IV bytes; every other format name, known or not, falls back
        // to the DER form.
        if (format.equals("RAW")) {
            encodedParams = ivSpec.getIV();
        } else {
            encodedParams = engineGetEncoded();
        }
        return encodedParams;
    }

    protected void engineInit(byte[] encodedParams) throws IOException {
        DerSequence sequence;
        sequence = new DerSequence((byte) 4);
        // Takes the first decoded element as the IV, read from the ByteArrayOutputStream the
        // decoder returns for the OCTET STRING content.
        ByteArrayOutputStream bStream = (ByteArrayOutputStream) sequence.decode(encodedParams).elementAt(0);
        ivSpec = new IvParameterSpec(bStream.toByteArray());
    }

    protected byte[] engineGetEncoded() throws IOException {
        DerSequence sequence;
        sequence = new DerSequence((byte) 4);
        sequence.addElement((byte) 4, ivSpec.getIV());
        return sequence.encode();
    }

    protected String engineToString() {
        return "DESede Parameters";
    }

    public DES3Parameters() {
        super();
        ProviderCheck.checkProvider();
        ProviderCheck.checkClass(getClass());
    }

    /**
     * The format argument is ignored; the input is always parsed as DER.
     */
    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    protected void engineInit(AlgorithmParameterSpec ps) throws InvalidParameterSpecException {
        if (!(ps instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException("input parameter is not IVParameterSpec");
        }
        ivSpec = (IvParameterSpec) ps;
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class cls) throws InvalidParameterSpecException {
        // Matches the exact class name and returns the held spec itself.
        if (!cls.getName().equals("javax.crypto.spec.IvParameterSpec")) {
            throw new InvalidParameterSpecException("input is not javax.crypto.spec.IvParameterSpec");
        }
        return ivSpec;
    }
}
