/*
 * A message-driven bean listening on a JMS queue, which adds nothing to the reservation-number
 * replies of AbstractPaymentProcessor.
 */
package com.quavanix.payment;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.MessageListener;

@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName ="destinationType",propertyValue ="javax.jms.Queue")})
public class WorldwideProcessor extends AbstractPaymentProcessor implements MessageListener
{
}
