package seltevo.billing.server.processor;

/**
 * Отказ в доступе логину: код отказа авторизации (21 - превышено число сессий логина).
 */
public class LoginError
{
    private final int errorCode;

    public LoginError(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
