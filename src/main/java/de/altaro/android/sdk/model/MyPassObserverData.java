/*
 * Holds one old/new value pair describing a change, with the runtime type taken from whichever
 * value is non-null, the old one first. hasChanged decides whether observers are told at all.
 * toString renders both values, the type and any captured stack trace for logging. The error flag
 * starts false and the stack trace starts null, so error and stack output appear only once code
 * sets them.
 */
package de.altaro.android.sdk.model;

import android.util.Pair;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

class MyPassObserverData<T>{
	
    /**
     * The pair's first element is the old value and its second is the new one.
     */
    private final Pair<T,T> values;
    private final Class type;
    protected static final int STACK_TRACE_START = 5;
    protected static final int STACK_TRACE_STOP = 8;
    StackTraceElement[] stacktraces;
    /**
     * Protected so subclasses can flag an error; when it is true, MyPassLogObserver logs the data
     * at WARN.
     */
    protected boolean error = false;
    private final static String OLD_VALUE = "OLD value:\"";
    private final static String NEW_VALUE = "New value:\"";
    
    MyPassObserverData(T oldVal, T newVal) {
        this.values = Pair.create(oldVal, newVal);
        this.type = detectType(oldVal, newVal);
    }
    
    private Class<?> detectType(T oldVal, T newVal) {
        Class<?> clazzOldVal = null;
        Class<?> clazzVewVal = null;
        if(oldVal != null) {
            clazzOldVal = oldVal.getClass();
        }
        if(newVal != null) {
             clazzVewVal = newVal.getClass();
        }
        // Example: old null and new "a" gives String.class; when both are null the type is null,
        // which getTypeString prints as "null".
        return clazzOldVal != null ? clazzOldVal : clazzVewVal;
    }
    
    protected void createStackTrace(){
        // Stores the full current stack untrimmed, including the frames of this call itself.
        stacktraces = Thread.currentThread().getStackTrace();
    }

    /**
     * Compares old and new values and decides if they have changed
     */
    boolean hasChanged() {
        boolean result = false;
        // Null to null is unchanged and null to a value is a change. Otherwise equals decides, so
        // a value to null is also a change, since equals(null) returns false under the equals
        // contract.
        if (getOldValue() == null){
            if (getNewValue() != null){
                result = true;
            }
        }
        else if (!getOldValue().equals(getNewValue()) ){
            result = true;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    Class<? extends Object> getType() {
        return (Class<? extends Object>) type;
    }

    /** Value before the change */
    T getOldValue() {
        return values.first;
    }

    /** Value after the change */
    T getNewValue() {
        return values.second;
    }
    
    StackTraceElement[] getStacktraces() {
        return stacktraces;
    }
    
    String getNewValueString() {
        return objectToString(getNewValue());
    }
    
    String getOldValueString() {
        return objectToString(getOldValue());
    }
    
    private String objectToString(Object object) {
        String stringValue;
        if(object instanceof Collection) {
            // Collections are printed through their array form; for example, a list of 1 and 2
            // gives "[1, 2]".
            stringValue = Arrays.toString(((Collection<?>)object).toArray());
        }
        else {
            stringValue = String.valueOf(object);
        }
        return stringValue;
    }
    
    String getStackTracesString() {
        return getStackTracesString(" ");
    }
    
    String getStackTracesString(String separator) {
        String stringValue = "";
        // Without a captured trace the result stays empty, so toString ends right after the type.
        if (stacktraces == null){
        }
        else {
            StringBuilder builder = new StringBuilder(100);
            for (StackTraceElement stackTraceElement : getStacktraces()) {
                // The separator comes before every element, including the first, so toString with
                // a newline puts each frame on its own line.
                builder.append(separator).append(stackTraceElement);
            }
            stringValue = builder.toString();
        }
        return stringValue;
    }
    
    String getTypeString(){
        return String.valueOf(getType());
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(200);
        builder.append(getClass().getSimpleName()).append(" ");
        builder.append(OLD_VALUE).append(getOldValueString()).append("\" ");
        builder.append(NEW_VALUE).append(getNewValueString()).append("\" ");
        builder.append("Type:").append(getTypeString()).append(" ");
        builder.append(getStackTracesString("\n"));
        return builder.toString();
    }

    boolean hasError() {
        return error;
    }

    /**
     * Copies the given range of the array into a new array, padding with nulls
     * when the range reaches past the end of the original.
     */
    <T> T[] copyOfRange(T[] original, int start, int end) {
        int originalLength = original.length;
        if (start > end) throw new IllegalArgumentException();
        // A start equal to the length is allowed and yields an all-null array of the requested
        // size.
        if (start < 0 || start > originalLength) throw new ArrayIndexOutOfBoundsException();
        int count = end-start;
        // Example: length 3, start 1 and end 5 give count 4 and copyLength 2, so elements 1 and 2
        // are copied and the last two slots stay null.
        int copyLength = Math.min(count, originalLength-start);
        // The result takes the runtime component type of the original array rather than the
        // generic T, so a String[] input gives a String[] back.
        @SuppressWarnings("unchecked")T[] result = (T[]) Array.newInstance(original.getClass().getComponentType(),count);
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }

    /**
     * Inside Restriction, the simple names String, Object and Number refer to these nested enums,
     * not to the java.lang types.
     */
    protected static final class Restriction{
		enum String {
			NOT_EMPTY;
		}
		enum Object{
			NOT_NULL, IS_VALID, LIST_IS_VALID
		}
		enum Number{
			POSITIVE,
		}
	}
}
