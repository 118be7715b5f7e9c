/*
 * Packages a call to MyCareNetIntegrationModuleImpl.getInsurability_aroundBody2 as an AspectJ
 * AroundClosure, so around advice can run that body later; the state array given to the
 * constructor carries every argument.
 */
package be.gartania.connector.mycarenet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MyCareNetIntegrationModuleImpl$AjcClosure3 extends AroundClosure
{
   public MyCareNetIntegrationModuleImpl$AjcClosure3( Object[] state )
   {
      super( state );
   }

   // Invokes the advised method body with the arguments captured in the closure state.
   public Object run( final Object[] ajc$args )
   {
      final Object[] state = this.state;
      // Expects fifteen entries: the target instance at 0, thirteen strings at 1 to 13 and the
      // JoinPoint at 14; a shorter array or a wrongly typed entry throws here.
      return MyCareNetIntegrationModuleImpl.getInsurability_aroundBody2(
         (MyCareNetIntegrationModuleImpl) state[0], (String) state[1], (String) state[2],
         (String) state[3], (String) state[4], (String) state[5], (String) state[6],
         (String) state[7], (String) state[8], (String) state[9], (String) state[10],
         (String) state[11], (String) state[12], (String) state[13], (JoinPoint) state[14] );
   }
}
