package EvviRel;

import java.util.ResourceBundle;

/**
 * Outcome of a PLC operation: a quality, a localized message, a success flag and the first
 * exception recorded. Until a setter or setQualityFromCode runs, quality is undefiend, worked is
 * false and message is null.
 */
public class OperationResult {

    private eQuality quality = eQuality.undefiend;
    private String message;
    private boolean worked;
    private Exception innerException;
    /**
     * Each instance loads the bundle when it is constructed, so a missing bundle makes
     * construction throw MissingResourceException. Its keys are the eQuality constant names.
     */
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("EvviRel.resources.OperationResult");

    
    /**
     * The constant names double as resource bundle keys in setQualityFromCode. Renaming a constant
     * without renaming its key turns its message into the generic BAD text plus the numeric code.
     * GOOD is the only value that makes worked true there.
     */
    public enum eQuality {
    undefiend,

    /**
     * The request successfully completed without an error.
     */
    GOOD,    

    /**
     * Operation Failed
     */
    BAD,
    /*
     * This error occurs if you try to access a non existent Rack/Slot pair.
     */
    BAD_WRONG_SLOT_OR_RACK,
            
    /*
     * this error occurs when a command (read | write bool, counter, timer)
     * includes more than one single bit.
     */
    BAD_MULTIPLE_BITS_NOT_SUPPORTED,
            
    /*
     * PLC said: A file or datarecord access does not exist.
     */
    BAD_ITEM_NOT_EXISTS,
    
    /*
     * PLC said: A file or datarecord access does not exist.
     */
    BAD_ITEM_NOT_EXISTS200,
    
    /*
     * PLC said: The object or one of its portions does not exist in the current configuration of the PLC.
     */
    BAD_ITEM_NOT_EXISTS_IN_CURRENT_CPU,
    
    /*
     * PLC said: Address (or start address) out of range.
     */
    BAD_ADDRESS_OUT_OF_RANGE,
            
    /*
     * An incorrect number of data bytes was read or received from CPU.
     */
    BAD_NO_DATA_FROM_CPU,
            
    /*
     * PLC said: Unknown error.
     */            
    BAD_UNKNOWN_ERROR,
            
    /*
     * empty result.
     */
    BAD_EMPTY_RESULT,
    
    /*
     * empty result set.
     */
    BAD_EMPTY_RESULT_SET,
            
    /*
     * pdu sent from plc has not been evaluated.
     */
    BAD_CANNOT_EVALUATE_PDU,
    
    /*
     * data to write from PC is bigger than data effectively written in item
     */
    BAD_WRITE_DATA_SIZE_MISMATCH,
    
    /*
     * PLC said: the memory area in question does not exist in the CPU
     */
    BAD_NO_PERIPHERAL_AT_THIS_ADDRESS,
            
    /*
     * the return code is not the expected one
     */
    BAD_UNEXPECTED_FUNCTION_CODE,
            
    /*
     * PLC said: data type not recognized.
     */
    BAD_UNKNOWN_DATA_TYPE,
            
    /**
     * Set by setQualityFromCode for return code -1024.
     */
    BAD_SHORT_PACKET,
    
    /*
     * A timeout occurred.
     */
    BAD_TIMEOUT,
            
    /*
     * cannot connect to the plc
     */
    BAD_CANNOT_CONNECT_TO_PLC,
    
    /*
     * the port is unusable.
     */
    BAD_CANNOT_OPEN_SERIAL_PORT,
    
    /*
     * A non existent buffer is being read/written
     */
    BAD_NOBUFFER,
            
    /*
     * The message length is invalid
     */
    BAD_INVALID_MESSAGE_LENGTH,
            
    /*
     * Operation is already engaged
     */
    BAD_FUNCTION_ALREADY_ENGAGED,
            
    /*Error: Function not allowed in the current operating status.*/
    BAD_NOT_ALLOWED_IN_CURRENT_OPERATING_STATUS,

    //Error: Hardware fault
    BAD_HARDWARE_FAULT,

    //Error: Not permitted to access the object
    BAD_NOT_ALLOWED_TO_ACCESS_THE_OBJECT,

    //Error: Not permitted to access the object
    BAD_NO_PERMISSION_TO_ACCESS_THE_OBJECT,

    //Function not supported in current operating status
    BAD_NOT_SUPPORTED_CONTEXT,

    //Error: Invalid address
    BAD_INVALID_ADDRESS,

    //Error: The data type is not supported
    BAD_NOT_SUPPORTED_DATA_TYPE,

    //Error: The data type is not consistent
    BAD_DATA_TYPE_IS_NOT_CONSISTENT,

    //Error: The object does not exist
    BAD_OBJECT_DOES_NOT_EXIST,

    //Error: Wrong length in the communications message
    BAD_WRONG_MESSAGE_SIZE,

    //Error: Incorrect address in the communications message
    BAD_INCORRECT_ADDRESS,

    //Error: Syntax error with the block name
    BAD_BLOCK_NAME_SYNTAX_ERROR,

    //Error: Syntax error in the function parameter
    BAD_FUNCTION_PARAMETER_SYNTAX_ERROR,

    //Error: Syntax error with the block type
    BAD_BLOCK_TYPE_SYNTAX_ERROR,

    /*
    Error: No linked block on the storage medium*/
    BAD_NO_LINKED_BLOCK_ON_THE_STORAGE_MEDIUM,

    //Object already exists(block that already exists)
    BAD_OBJECT_ALREADY_EXISTS,
    
    //Object already exists(block that already exists)
    BAD_OBJECT_ALREADY_EXIST,

    //Error: The block exists in EPROM
    BAD_BLOCK_EXISTS_IN_EPROM,

    //Error: The block does not exist
    BAD_BLOCK_DOES_NOT_EXIST,
    
    //Error: The block does not exist
    BAD_ACTUAL_BLOCK_DOES_NOT_EXIST,

    /*
    Error: No block does not exist*/
    BAD_NO_BLOCK_DOES_NOT_EXIST,

    //Error: The block number is too large(> FFFF hex)
    BAD_BLOCK_NUMBER_IS_TOO_BIG,

    /*Error: The transfer job is not yet completed*/
    BAD_TRANSFER_IN_PROGRESS_UNFINISHED_BLOCK,
    
    /*
    The CPU is protected*/
    BAD_PLC_PROTECTED,
    
    /*
    Error: The password is incorrect or connection already released*/
    BAD_INCORRECT_PASSWORD_OR_CONNECTION_ALREADY_RELEASED,
    
    /*
    Error: Another session with a password is in progress*/
    BAD_ANOTHER_SESSION_WITH_PASSWORD_IN_PROGRESS,
    
    /*
    No request data from parent*/
    BAD_NO_REQUEST_DATA_FROM_PARENT,
    
    /*
    No array data from parent*/
    BAD_NO_ARRAY_DATA_FROM_PARENT,

    /*
    Wrong object type returned*/
    BAD_WRONG_OBJECT_TYPE,
    
    /*
    Request (Send or receive) rejected from PLC*/
    BAD_OPERATION_FROM_PLC_REJECTED,
    
    /*
    Function is not supported for specified PLC type*/
    BAD_FUNCTION_IS_NOT_SUPPORTED_FOR_SPECIFIED_PLC_TYPE,
    
    /*
    Device is not connected*/
    BAD_DEVICE_IS_NOT_CONNECTED,

    /**
     * The constants from here to the end are set from return codes -11034 down to -11048. -11044
     * maps to none of them and ends up as BAD.
     */
    BAD_NO_INITIAL_SERIALPORT_DEFINED,
    
    BAD_NO_INITIAL_LOCAL_MPI_DEFINED,
    
    BAD_NO_INITIAL_PLC_MPI_DEFINED,
    
    BAD_NO_INITIAL_LOCAL_PPI_DEFINED,
    
    BAD_NO_INITIAL_PLC_PPI_DEFINED,
    
    BAD_NO_INITIAL_IP_ADDRESS_DEFINED,
    
    BAD_NO_INITIAL_RACK_DEFINED,
    
    BAD_NO_INITIAL_SLOT_DEFINED,
    
    BAD_WRONG_BLOCKTYPE,
    
    BAD_RXTX_NOT_AVAILABLE,
    
    BAD_LICENSE_ERROR,
    
    BAD_INTERNAL_ERROR,
    
    BAD_1200_OPERATION_ERROR,
    
    BAD_OPERATION_NOT_ALLOWED_WITH_THE_CURRENT_LICENSE        
    }
    ;

    /**
     * 
     * @return Operation quality result 
     */
    public eQuality Quality() {
        return quality;
    }

    /**
     * Changes neither worked nor message, so a caller that sets the quality directly must keep
     * those consistent itself.
     */
    final void setQuality(eQuality quality) {
        this.quality = quality;
    }

    /**
     *
     * @return Error Message 
     */
    public String Message() {
        return message;
    }

    final void setMessage(String message) {
        this.message = message;
    }

    /**
     * 
     * @return true if the operation succeeded
     */
    @Deprecated()
    public boolean HasWorked() {
        return worked;
    }
    
    final boolean isWorked() {
        return worked;
    }

    /**
     * Independent of quality; nothing here keeps the two in step except setQualityFromCode.
     */
    final void setWorked(boolean worked) {
        this.worked = worked;
    }

    /**
     * 
     * @return The first caught exception
     */
    public Exception InnerException() {
        return innerException;
    }

    /**
     * Only the first exception is kept and later calls are ignored. Passing null while nothing is
     * stored leaves the field null, so a later call can still fill it.
     */
    final void setInnerException(Exception innerException) {
        if(null == this.innerException) 
            this.innerException = innerException;
    }

    
        /**
         * Maps a numeric return code given as text to a quality, a message and the worked flag.
         * Codes are compared exactly; several codes may share one quality.
         */
        final void setQualityFromCode(String myReturnCode) {
            try {
                // Non-numeric, empty or null text throws NumberFormatException, which the outer
                // catch swallows. Quality, message and worked then keep their previous values.
                int returnCode = Integer.parseInt(myReturnCode);
                switch (returnCode) {
                    case 0:
                        quality = eQuality.GOOD;
                        break;
                    case 10:
                        quality = eQuality.BAD_ITEM_NOT_EXISTS;
                        break;
                    case 3:
                        quality = eQuality.BAD_ITEM_NOT_EXISTS200;
                        break;
                    case 11003:
                        quality = eQuality.BAD_ITEM_NOT_EXISTS_IN_CURRENT_CPU;
                        break;
                    case 194:
                        quality = eQuality.BAD_WRONG_SLOT_OR_RACK;
                        break;
                    case 5:
                        quality = eQuality.BAD_ADDRESS_OUT_OF_RANGE;
                        break;
                    case 6:
                        quality = eQuality.BAD_MULTIPLE_BITS_NOT_SUPPORTED;
                        break;
                    case 7:
                        quality = eQuality.BAD_WRITE_DATA_SIZE_MISMATCH;
                        break;
                    case 1:
                        quality = eQuality.BAD_NO_PERIPHERAL_AT_THIS_ADDRESS;
                        break;
                    case 33025:
                        quality = eQuality.BAD_HARDWARE_FAULT;
                        break;
                    case 33034:
                        quality = eQuality.BAD_OBJECT_DOES_NOT_EXIST;
                        break;
                    case 34048:
                        quality = eQuality.BAD_WRONG_MESSAGE_SIZE;
                        break;
                    case 33537:
                        quality = eQuality.BAD_NO_PERMISSION_TO_ACCESS_THE_OBJECT;
                        break;
                    case 33794:
                        quality = eQuality.BAD_OPERATION_FROM_PLC_REJECTED;
                        break;
                    case 33027:
                        quality = eQuality.BAD_NOT_ALLOWED_TO_ACCESS_THE_OBJECT;
                        break;
                    case 33029:
                        quality = eQuality.BAD_INVALID_ADDRESS;
                        break;
                    case 33031:
                        quality = eQuality.BAD_DATA_TYPE_IS_NOT_CONSISTENT;
                        break;
                    case 33030:
                        quality = eQuality.BAD_NOT_SUPPORTED_DATA_TYPE;
                        break;
                    case 32769:
                        quality = eQuality.BAD_NOT_ALLOWED_IN_CURRENT_OPERATING_STATUS;
                        break;
                    case 33028:
                        quality = eQuality.BAD_NOT_SUPPORTED_CONTEXT;
                        break;
                    case 32768:
                        quality = eQuality.BAD_FUNCTION_ALREADY_ENGAGED;
                        break;

                    //Error: Incorrect address in the communications message
                    case 34562:
                        quality = eQuality.BAD_INCORRECT_ADDRESS;
                        break;

                    //Error: Syntax error with the block name
                    case 53761:
                        quality = eQuality.BAD_BLOCK_NAME_SYNTAX_ERROR;
                        break;

                    //Error: Syntax error in the function parameter
                    case 53762:
                        quality = eQuality.BAD_FUNCTION_PARAMETER_SYNTAX_ERROR;
                        break;

                    //Error: Syntax error with the block type
                    case 53763:
                        quality = eQuality.BAD_BLOCK_TYPE_SYNTAX_ERROR;
                        break;

                    //Error: No linked block on the storage medium
                    case 53764:
                        quality = eQuality.BAD_NO_LINKED_BLOCK_ON_THE_STORAGE_MEDIUM;
                        break;

                    //Object already exists(block that already exists)
                    case 53765:
                        // 53765 and 53766 go to two different constants and therefore look up two
                        // different message keys.
                        quality = eQuality.BAD_OBJECT_ALREADY_EXISTS;
                        break;
                    case 53766:
                        quality = eQuality.BAD_OBJECT_ALREADY_EXIST;
                        break;

                    //Error: The block exists in EPROM
                    case 53767:
                        quality = eQuality.BAD_BLOCK_EXISTS_IN_EPROM;
                        break;

                    //Error: The block does not exist
                    case 53769:
                        quality = eQuality.BAD_BLOCK_DOES_NOT_EXIST;
                        break;

                    //Error: No block does not exist
                    case 53774:
                        quality = eQuality.BAD_NO_BLOCK_DOES_NOT_EXIST;
                        break;

                    //Error: The block number is too large(> FFFF hex)
                    case 53776:
                        quality = eQuality.BAD_BLOCK_NUMBER_IS_TOO_BIG;
                        break;

                    //Error: The block does not exist
                    case 53796:
                        quality = eQuality.BAD_ACTUAL_BLOCK_DOES_NOT_EXIST;
                        break;

                    /*Error: The transfer job is not yet completed.*/
                    case 53824:
                        quality = eQuality.BAD_TRANSFER_IN_PROGRESS_UNFINISHED_BLOCK;
                        break;
                    
                    /*The CPU is protected*/
                    case 53825:
                        quality = eQuality.BAD_PLC_PROTECTED;
                        break;
                        
                    case 54789:
                        quality = eQuality.BAD_PLC_PROTECTED;
                        break;
                        
                    /*Error: The password is incorrect or connection already released*/
                    case 54786:
                        quality = eQuality.BAD_INCORRECT_PASSWORD_OR_CONNECTION_ALREADY_RELEASED;
                        break;
                         
                    /*Error: Another session with a password is in progress*/
                    case 54787: 
                        quality = eQuality.BAD_ANOTHER_SESSION_WITH_PASSWORD_IN_PROGRESS;
                        break;

                    case -11048:
                        quality = eQuality.BAD_OPERATION_NOT_ALLOWED_WITH_THE_CURRENT_LICENSE;
                        break;
                    case -11047:
                        quality = eQuality.BAD_1200_OPERATION_ERROR;
                        break;
                    case -11046:
                        quality = eQuality.BAD_INTERNAL_ERROR;
                        break;
                    case -11045:
                        quality = eQuality.BAD_RXTX_NOT_AVAILABLE;
                        break;
                    case -11043:
                        quality = eQuality.BAD_LICENSE_ERROR;
                        break;
                    case -11042:
                        quality = eQuality.BAD_WRONG_BLOCKTYPE;
                        break;
                    case -11041:
                        quality = eQuality.BAD_NO_INITIAL_SLOT_DEFINED;
                        break;
                    case -11040:
                        quality = eQuality.BAD_NO_INITIAL_RACK_DEFINED;
                        break;
                    case -11039:
                        quality = eQuality.BAD_NO_INITIAL_IP_ADDRESS_DEFINED;
                        break;
                    case -11038:
                        quality = eQuality.BAD_NO_INITIAL_PLC_PPI_DEFINED;
                        break;
                    case -11037:
                        quality = eQuality.BAD_NO_INITIAL_LOCAL_PPI_DEFINED;
                        break;
                    case -11036:
                        quality = eQuality.BAD_NO_INITIAL_PLC_MPI_DEFINED;
                        break;
                    case -11035:
                        quality = eQuality.BAD_NO_INITIAL_LOCAL_MPI_DEFINED;
                        break;
                    case -11034:
                        quality = eQuality.BAD_NO_INITIAL_SERIALPORT_DEFINED;
                        break;
                    case -11033:
                        quality = eQuality.BAD_DEVICE_IS_NOT_CONNECTED;
                        break;
                    case -11032:
                        quality = eQuality.BAD_FUNCTION_IS_NOT_SUPPORTED_FOR_SPECIFIED_PLC_TYPE;
                        break;
                    case -11031:
                        quality = eQuality.BAD_WRONG_OBJECT_TYPE;
                        break;
                    case -11029:
                        quality = eQuality.BAD_NO_ARRAY_DATA_FROM_PARENT;
                        break;
                    case -11028:
                        quality = eQuality.BAD_NO_REQUEST_DATA_FROM_PARENT;
                        break;
                    case -11027:
                        quality = eQuality.BAD_CANNOT_OPEN_SERIAL_PORT;
                        break;
                    case -11026:
                        quality = eQuality.BAD_CANNOT_CONNECT_TO_PLC;
                        break;
                    case -1025:
                        quality = eQuality.BAD_TIMEOUT;
                        break;
                    case -1024:
                        quality = eQuality.BAD_SHORT_PACKET;
                        break;
                    case -132:
                        quality = eQuality.BAD_INVALID_MESSAGE_LENGTH;
                        break;
                    case -130:
                        quality = eQuality.BAD_NOBUFFER;
                        break;
                    case -129:
                        quality = eQuality.BAD_UNKNOWN_DATA_TYPE;
                        break;
                    case -128:
                        quality = eQuality.BAD_UNEXPECTED_FUNCTION_CODE;
                        break;
                    case -127:
                        quality = eQuality.BAD_EMPTY_RESULT_SET;
                        break;
                    case -126:
                        quality = eQuality.BAD_EMPTY_RESULT;
                        break;
                    case -125:
                        quality = eQuality.BAD_UNKNOWN_ERROR;
                        break;
                    case -124:
                        quality = eQuality.BAD_NO_DATA_FROM_CPU;
                        break;
                    case -123:
                        quality = eQuality.BAD_CANNOT_EVALUATE_PDU;
                        break;
                        
                    // Any code not listed, for example -11030 or -11044, becomes BAD. For code
                    // 4711 the message is the BAD text followed by "4711!".
                    default:
                        quality = eQuality.BAD;
                        break;
                }
                // The message is looked up under the quality's constant name. Only plain BAD
                // carries the code in its text.
                try {
                    if(quality == eQuality.BAD) {
                        message = resourceBundle.getString(String.valueOf(quality)) + returnCode + "!";
                    }
                    else {
                        message = resourceBundle.getString(String.valueOf(quality));
                    }
                } catch (Exception e) {
                    // Fallback when the key is missing. If the BAD key is missing too,
                    // MissingResourceException escapes, because the outer catch only handles
                    // NumberFormatException.
                    message = resourceBundle.getString(String.valueOf(eQuality.BAD)) + returnCode + "!";
                }
                // Only code 0 sets worked to true. Every other parsed code sets it to false.
                worked = quality.equals(eQuality.GOOD);
            } catch (NumberFormatException e) {
            }
        }
    }
