/*
 * Checks the new value carried by a SessionObserverData against the restrictions declared for its
 * member and reports whether any is broken. checkErrors walks the member's restriction set and
 * passes each entry to the string, object and number checkers; each checker acts only on its own
 * restriction type and only while no error has been found, so the first failure sticks. Every
 * value test reads the new value through getNewValue; the old value is not consulted.
 */
package de.altaro.android.sdk.model;

import android.text.TextUtils;

import de.altaro.android.util.Validable;

import java.util.List;

class SessionAuditor
{
    final SessionObserverData myPassObserverData;

    SessionAuditor(SessionObserverData sessionObserverData)
    {
        myPassObserverData = sessionObserverData;
    }

    boolean checkErrors()
    {
        boolean hasError = false;
        for (Enum restriction : myPassObserverData.getMember().getRestrictions())
        {
            // The single | runs all three checkers, but each returns an incoming true untouched,
            // so after a failure the remaining restrictions are skipped. A member with no
            // restrictions yields false.
            hasError |= checkObjectRestrictions(restriction, hasError)|
                    checkStringRestrictions(restriction, hasError)|
                    checkNumbersRestrictions(restriction, hasError);
        }
        return hasError;
    }

    private boolean checkStringRestrictions(Enum restriction, boolean hasError)
    {
        if (!hasError && restriction instanceof MyPassObserverData.Restriction.String)
        {
            switch ((MyPassObserverData.Restriction.String) restriction)
            {
                case NOT_EMPTY:
                    hasError = isNewStringIsEmpty();
                    break;
            }
        }
        return hasError;
    }

    private boolean checkObjectRestrictions(Enum restriction, boolean hasError)
    {
        if (!hasError && restriction instanceof MyPassObserverData.Restriction.Object)
        {
            switch ((MyPassObserverData.Restriction.Object) restriction)
            {
                case NOT_NULL:
                    hasError = isNewObjectIsNull();
                    break;
                case IS_VALID:
                    // Fails unless the value is a Validable whose isValid returns true; null
                    // fails.
                    hasError = !isObjectIsValid(getNewValue());
                    break;
                case LIST_IS_VALID:
                    // Fails for null, for a non-List, or when any item is not a valid Validable;
                    // an empty list passes.
                    hasError = !isNewObjectContainValidListItem();
                    break;
            }
        }
        return hasError;
    }

    private boolean checkNumbersRestrictions(Enum restriction, boolean hasError)
    {
        if (!hasError && restriction instanceof MyPassObserverData.Restriction.Number)
        {
            switch ((MyPassObserverData.Restriction.Number) restriction)
            {
                case POSITIVE:
                    hasError = isNewNumberIsNegative();
                    break;
            }
        }
        return hasError;
    }

    private boolean isNewStringIsEmpty()
    {
        // Anything that is not a String, null included, counts as empty, as does whitespace only:
        // "  " trims to "" and fails NOT_EMPTY.
        return !(getNewValue() instanceof String) || TextUtils.isEmpty((String) getNewValue()) || TextUtils.isEmpty(((String) getNewValue()).trim());
    }

    private boolean isNewObjectIsNull()
    {
        return (getNewValue() == null);
    }

    private boolean isObjectIsValid(Object objectToValidate)
    {
        return (objectToValidate != null && objectToValidate instanceof Validable) && ((Validable) objectToValidate).isValid();
    }

    private boolean isNewObjectContainValidListItem()
    {
        if (!isNewObjectIsNull() && getNewValue() instanceof List)
        {
            return isListContainValidItems((List) getNewValue());
        }
        return false;
    }

    private boolean isListContainValidItems(List listToValidate)
    {
        for (Object itemToValidate : listToValidate)
        {
            if (!isObjectIsValid(itemToValidate))
            {
                return false;
            }
        }
        return true;
    }

    private boolean isNewNumberIsNegative()
    {
        // Non-numbers and null fail; the test is longValue() < 0, so zero passes.
        return !(getNewValue() instanceof Number) || ((Number) getNewValue()).longValue() < 0;
    }

    private Object getNewValue()
    {
        return this.myPassObserverData.getNewValue();
    }

}
