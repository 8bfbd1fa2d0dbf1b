/*
 * Runs Calculation.calc under Robolectric on short formula strings, with and without
 * GroupedCalcInput groups, and compares the text it returns, including "Error" for a formula whose
 * brackets do not balance.
 */
package com.obleria.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculationTest {

    @Test
    public void nestedCallsReadInputsAndLiterals() {
        GroupedCalcInput weight = new GroupedCalcInput("5.2", "\"12 kg\"", false);
        assertEquals("30.0", Calculation.calc("(mul(#5#,add(|1|,|1.5|)))", new GroupedCalcInput[]{weight}));
    }

    @Test
    public void hiddenItemsAreLeftOut() {
        GroupedCalcInput answers = new GroupedCalcInput("3", "\"3\",\"4\"", false);
        answers.Hidden.add(true);
        assertEquals("3.0", Calculation.calc("(add(#3#))", new GroupedCalcInput[]{answers}));
    }

    /** Too small a fraction of the counted items leaves none to divide by. */
    @Test
    public void percentageOfNoItemsIsZero() {
        // No groups are passed, so the expected "0.0" here rests only on the four literal
        // arguments.
        assertEquals("0.0", Calculation.calc("(ipr(|1|,|0.1|,|1|,|5|))", new GroupedCalcInput[0]));
    }

    @Test
    public void unbalancedFormulaIsAnError() {
        assertEquals("Error", Calculation.calc("(add(|1|)", new GroupedCalcInput[0]));
    }
}
