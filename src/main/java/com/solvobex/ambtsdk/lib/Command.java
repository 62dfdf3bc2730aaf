/*
 * Encodes and decodes short byte commands: an op-code byte, an operator byte, then optional
 * little-endian operands. parse validates a received array against op-code-specific rules and
 * fills the fields, throwing on any mismatch. toBytes builds the outgoing array from fields set
 * through the setters and returns null for combinations it has no layout for. Op-codes 1, 2 and 4
 * carry an operator from 1 to 6 and typed operands; 3, 5 and 6 require operator 0.
 */
package com.solvobex.ambtsdk.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.solvobex.ambtsdk.lib.model.MeasurementException;

class Command {
    /**
     * Holds an Integer for 16-bit operands, a Byte for op-code 6, or whatever
     * DataUtils.readDateTime returns for date-time operands.
     */
    private Object operand1 = null;
    private Object operand2 = null;
    private byte opCode = 0;
    /**
     * Starts at 7, outside the accepted 1 to 6, so toBytes returns null for op-codes 1, 2 and 4
     * until setOperator is called.
     */
    private byte operator = 7;
    private byte operandType = 0;

    void parse(byte[] input) {
        if (input == null || input.length < 2) {
            throw new IllegalArgumentException(input == null ? "Null input" : "Too few bytes");
        }
        ByteBuffer buffer = ByteBuffer.wrap(input);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // opCode and operator are stored before validation, so a failed parse still leaves them
        // changed.
        this.opCode = buffer.get();
        this.operator = buffer.get();
        byte code = this.opCode;
        if (code == 1 || code == 2 || code == 4) {
            byte operator = this.operator;
            if (operator == 0 || operator > 6) {
                throw new IllegalArgumentException("Bad operator for op-code");
            } else if (operator == 4) {
                if (buffer.remaining() < 5) {
                    throw new IllegalArgumentException("Wrong operands for operator");
                }
                this.operandType = buffer.get();
                byte type = this.operandType;
                if (type == 0 || type > 2) {
                    throw new IllegalArgumentException("Bad operand type");
                }
                if (type == 1) {
                    // Reinterprets the signed short as unsigned, e.g. bytes FF FF read as -1 and
                    // become 65535.
                    int y = buffer.getShort();
                    if (y < 0) {
                        y += 65536;
                    }
                    this.operand1 = Integer.valueOf(y);
                    int y2 = buffer.getShort();
                    if (y2 < 0) {
                        y2 += 65536;
                    }
                    this.operand2 = Integer.valueOf(y2);
                } else if (type == 2) {
                    if (buffer.remaining() != 14) {
                        throw new IllegalArgumentException("Bad operand");
                    }
                    this.operand1 = DataUtils.readDateTime(buffer, false);
                    this.operand2 = DataUtils.readDateTime(buffer, false);
                }
            } else {
                // Operators 1, 5 and 6 take no operands and reject trailing bytes; 2 and 3 take a
                // type byte and one operand.
                if (!(operator == 1 || operator == 5 || operator == 6)) {
                    if (buffer.remaining() < 3) {
                        throw new IllegalArgumentException("Wrong operands for operator");
                    }
                    this.operandType = buffer.get();
                    byte type = this.operandType;
                    if (type == 0 || type > 2) {
                        throw new IllegalArgumentException("Bad operand type");
                    }
                    if (type == 1) {
                        int x = buffer.getShort();
                        if (x < 0) {
                            x += 65536;
                        }
                        this.operand1 = Integer.valueOf(x);
                    } else if (type == 2) {
                        // A date-time operand must fill exactly 7 bytes after the type byte.
                        if (buffer.remaining() != 7) {
                            throw new IllegalArgumentException("Bad operand");
                        }
                        this.operand1 = DataUtils.readDateTime(buffer, false);
                    }
                } else if (buffer.remaining() > 0) {
                    throw new IllegalArgumentException("Wrong operands for operator");
                }
            }
        } else if (code == 3 || code == 5 || code == 6) {
            byte operator = this.operator;
            if (operator != 0) {
                throw new MeasurementException("Bad operator for op-code", -4);
            } else if (code == 5) {
                if (buffer.remaining() != 2) {
                    throw new IllegalArgumentException("Wrong operands for operator");
                }
                int y3 = buffer.getShort();
                if (y3 < 0) {
                    y3 += 65536;
                }
                this.operand1 = Integer.valueOf(y3);
            } else if (code == 6) {
                if (buffer.remaining() != 2) {
                    throw new IllegalArgumentException("Wrong operands for operator");
                }
                // Stored as signed Byte values, so 0xC8 comes back as -56.
                this.operand1 = Byte.valueOf(buffer.get());
                this.operand2 = Byte.valueOf(buffer.get());
            }
        } else {
            throw new IllegalArgumentException("Bad op-code");
        }
    }

    byte getOpCode() {
        return this.opCode;
    }

    Object getOperand1() {
        return this.operand1;
    }

    Object getOperand2() {
        return this.operand2;
    }

    /**
     * Throws the same exceptions as parse, so this constructor never returns an instance for a
     * rejected array.
     */
    Command(byte[] input) {
        parse(input);
    }

    /**
     * Leaves opCode 0, operator 7, operandType 0 and null operands; set them before calling
     * toBytes.
     */
    Command() {
    }

    void setOpCode(byte opCode) {
        this.opCode = opCode;
    }

    void setOperandType(byte operandType) {
        this.operandType = operandType;
    }

    void setOperator(byte operator) {
        this.operator = operator;
    }

    void setOperand1(Object operand1) {
        this.operand1 = operand1;
    }

    /**
     * Operators 1, 5 and 6 give two bytes, operators 2 and 3 with operand type 1 give five, and
     * operator 4 with type 1 gives seven; date-time operands give null. operand1 and operand2 must
     * be Integer where read, else a ClassCastException, or a NullPointerException if unset.
     */
    byte[] toBytes() {
        byte code = this.opCode;
        if (code == 4 || code == 2 || code == 1) {
            byte operator = this.operator;
            if (operator == 1 || operator == 5 || operator == 6) {
                return new byte[]{this.opCode, this.operator};
            } else if (operator != 3 && operator != 2) {
                if (operator != 4 || this.operandType != 1) {
                    return null;
                }
                ByteBuffer buffer = ByteBuffer.allocate(7);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.put(this.opCode);
                buffer.put(this.operator);
                buffer.put(this.operandType);
                // putChar writes the low 16 bits little-endian, e.g. 300 becomes 2C 01, and 70000
                // wraps to 4464, written as 70 11.
                buffer.putChar((char) ((Integer) this.operand1).intValue());
                buffer.putChar((char) ((Integer) this.operand2).intValue());
                return buffer.array();
            } else if (this.operandType != 1) {
                return null;
            } else {
                // Example: opCode 1, operator 3, type 1 and operand1 300 give 01 03 01 2C 01,
                // which parse reads back as 300.
                ByteBuffer buffer2 = ByteBuffer.allocate(5);
                buffer2.order(ByteOrder.LITTLE_ENDIAN);
                buffer2.put(this.opCode);
                buffer2.put(this.operator);
                buffer2.put(this.operandType);
                buffer2.putChar((char) ((Integer) this.operand1).intValue());
                return buffer2.array();
            }
        } else if (code == 3) {
            // Op-code 3 always encodes as 03 00, whatever the operands hold.
            return new byte[]{code, 0};
        } else if (code == 6) {
            // Op code 6 accepts Integer or Byte operands here; parse stores Byte values.
            byte first = ((Number) this.operand1).byteValue();
            byte second = ((Number) this.operand2).byteValue();
            // byteValue keeps the low 8 bits, so an Integer 200 encodes as C8.
            return new byte[]{this.opCode, 0, first, second};
        } else if (code != 5) {
            return null;
        } else {
            // Example: operand1 1000 gives 05 00 E8 03.
            ByteBuffer buffer3 = ByteBuffer.allocate(4);
            buffer3.order(ByteOrder.LITTLE_ENDIAN);
            buffer3.put(this.opCode);
            buffer3.put((byte) 0);
            buffer3.putChar((char) ((Integer) this.operand1).intValue());
            return buffer3.array();
        }
    }
}
