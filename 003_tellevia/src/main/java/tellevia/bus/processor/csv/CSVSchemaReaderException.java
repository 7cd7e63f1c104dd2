/*
 * A ProcessorException subtype that carries only a message, letting callers tell CSV schema
 * reading errors apart from other processor errors.
 */
package tellevia.bus.processor.csv;

import tellevia.bus.processor.ProcessorException;

/**
 * CSV形式のスキーマファイルをXML形式に変換するProcessorの例外クラスです。
 */
public class CSVSchemaReaderException extends ProcessorException {

    /**
     * シリアライズのダミーIDです。
     */
    private static final long serialVersionUID = 9113153368859349439L;

    /**
     * メッセージを引数に持つコンストラクタです。
     * @param message 任意のメッセージ文字列です。
     */
    public CSVSchemaReaderException(String message) {
        // The message goes unchanged to the superclass, so handlers that catch ProcessorException
        // also catch this type.
        super(message);
    }

}
