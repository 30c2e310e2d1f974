/*
 * Marks itself as failed at construction; other fields keep BasicDO defaults.
 */
package de.obvovan.lib.backend.dataset;

public class ErrorDO extends BasicDO
{
    public ErrorDO()
    {
        setRequestSuccess(false);
    }
}
