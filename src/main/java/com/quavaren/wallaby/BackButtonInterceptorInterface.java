/*
 * Lets a host register and remove callbacks that run when it intercepts a back button press.
 */
package com.quavaren.wallaby;

public interface BackButtonInterceptorInterface
{
    interface OnBackButtonInterceptedInterface
    {
        void onBackButtonIntercepted();
    }

    void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);
    void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);
}
