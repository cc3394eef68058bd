/*
 * Fills CalendarDetailActivity's agendaBean from the launching intent. inject looks up the
 * router's SerializationService and parses the string extra key_calender_content into an
 * AgendaBean. When no such service is registered, it only logs an error and leaves the field
 * untouched.
 */
package com.prirarix.calendar.view;

import android.util.Log;

import com.alibaba.android.arouter.facade.model.TypeWrapper;
import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.prirarix.calendar.model.AgendaBean;

public class CalendarDetailActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object object) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    CalendarDetailActivity substitute = (CalendarDetailActivity)object;
    if (null != serializationService) {
      // The anonymous TypeWrapper subclass carries the AgendaBean type to the parser.
      substitute.agendaBean = serializationService.parseObject(substitute.getIntent().getStringExtra("key_calender_content"), new TypeWrapper<AgendaBean>(){}.getType());
    } else {
      Log.e("ARouter::", "You want automatic inject the field 'agendaBean' in class 'CalendarDetailActivity' , then you should implement 'SerializationService' to support object auto inject!");
    }
  }
}
